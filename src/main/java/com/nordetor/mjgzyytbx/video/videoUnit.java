/*
 * Lists the current book's video units with cover images, and sends a tap either to the section
 * list or straight to the player. onViewCreated prepares the cover folder for the book. It then
 * builds rows from MainApp.currentBook.unitList if one exists, or shows a waiting popup and
 * requests all units with ID 100. onAudioChunk parses that reply with Gson into unitList and calls
 * loadUnits. loadUnits keeps only video units, fills in their display name and access level,
 * caches them in unitListCache and hands them to UnitAdapter. Covers are read from disk when
 * cached and downloaded otherwise, then drawn by bindFace.
 */
package com.nordetor.mjgzyytbx.video;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavOptions;

import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.CommonUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class videoUnit extends PhoneticFragment {
    /**
     * Folder that holds the cover files for the current book. It ends in a slash, so a unit's
     * photo name can be appended directly.
     */
    public String unitDir;
    public ListView unitList;

    /**
     * Adapter over the filtered unit list; rows are reused through UnitViewHolder tags.
     */
    public class UnitAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> leftUnits;

        public class UnitViewHolder {
            public ImageView faceImage;
            public ImageView doneImage;
            public TextView freeText;
            public TextView nameCnText;
            public TextView nameEnText;
            public TextView doneText;
        }

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> arrayList) {
            leftUnits = arrayList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return leftUnits.size();
        }

        @Override
        public Object getItem(int i) {
            return leftUnits.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            UnitViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_unit, viewGroup, false);
                holder = new UnitViewHolder();
                holder.faceImage = view.findViewById(R.id.imgUnitface);
                holder.nameEnText = view.findViewById(R.id.tven);
                holder.nameCnText = view.findViewById(R.id.tvcn);
                holder.doneImage = view.findViewById(R.id.imgdone);
                holder.doneText = view.findViewById(R.id.tvdone);
                holder.freeText = view.findViewById(R.id.tvFree);
                view.setTag(holder);
            } else {
                holder = (UnitViewHolder) view.getTag();
            }
            final BookInfo.UnitInfo unit = leftUnits.get(i);
            final UnitViewHolder holder2 = holder;
            // The cover's local path doubles as the image view's tag, so a download that finishes
            // after the row was recycled for another unit is ignored.
            final String facePath = unitDir + unit.photo;
            String url = unit.photourl;
            boolean isNew = true;
            File photof = new File(facePath);
            holder.faceImage.setTag(facePath);
            // A missing, non-file or zero-length file counts as not cached, and the cover is
            // fetched from photourl into facePath.
            if (photof.exists() && photof.isFile() && photof.length() > 0)
                isNew = false;
            if (isNew) {
                BitmapLoadTask downloader = new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                    @Override // app.media.BitmapLoadTask.BitmapCallback
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The row now belongs to a different unit when its tag no longer matches
                        // this path.
                        if (!facePath.equals(holder2.faceImage.getTag())) return;
                        bindFace(videoUnit.this, bitmap, unit.userType, holder2.faceImage, holder2.freeText);
                    }
                }, true);
                // Runs on the shared cachedExecutor, with the URL and the destination path as
                // arguments.
                downloader.executeOnExecutor(ApiRequestTask.cachedExecutor, url, facePath);
            } else {
                // A cached cover is decoded synchronously on the calling thread, during getView.
                Bitmap bitmap = BitmapFactory.decodeFile(facePath);
                bindFace(videoUnit.this, bitmap, unit.userType, holder.faceImage, holder.freeText);
            }
            holder.nameEnText.setText(unit.fullName);
            holder.nameCnText.setText(unit.namecn);
            // The done markers are hidden for every unit in this list.
            holder.doneImage.setVisibility(View.GONE);
            holder.doneText.setVisibility(View.GONE);
            return view;
        }
    }

    /**
     * Static, so it takes the fragment explicitly for the activity. Locked units
     * (type 0 or below) get the lock icon drawn over the cover.
     */
    public static void bindFace(videoUnit thisunit, Bitmap bitmap, int unittype, ImageView facemg, TextView freetxt) {
        int iconResizePx;
        Resources resources = facemg.getResources();
        int size = R.dimen.App_size_dp60;
        // The lock icon is rendered square at the App_size_dp60 dimension, converted to pixels.
        iconResizePx = resources.getDimensionPixelSize(size);
        if (unittype <= 0) {
            int lockResId = R.drawable.ic_locked;
            Bitmap lockIcon = CommonUtils.drawableToBitmap(thisunit.activity, lockResId, iconResizePx, iconResizePx, false);
            int borderResId = R.drawable.ic_square;
            CommonUtils.drawableToBitmap(thisunit.activity, borderResId, iconResizePx, iconResizePx, false);
            // Draws the lock icon over the cover; the returned bitmap replaces the original for
            // display.
            bitmap = CommonUtils.overlayBitmapWithAlpha(bitmap, lockIcon, 90, 0.5F);
        }
        facemg.setImageBitmap(bitmap);
        if (freetxt != null) {
            // The free label shows only for levels 1 to 99. Locked levels and the 101/102 levels
            // keep it INVISIBLE, which still reserves its space in the row.
            if (unittype > 0 && unittype < 100) {
                freetxt.setVisibility(View.VISIBLE);
            } else {
                freetxt.setVisibility(View.INVISIBLE);
            }
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        UnitItemClickListener() {
        }

        @Override // android.widget.AdapterView.OnItemClickListener
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) adapterView.getItemAtPosition(i);
            if (unit == null) {
                return;
            }
            // A locked unit (level 0 or below) opens BeforeMainDialog and leaves currentUnit
            // unchanged.
            if (unit.userType <= 0) {
                new BeforeMainDialog(videoUnit.this.activity).show();
                return;
            }
            videoUnit.this.activity.navigateBackTopLevel();
            // currentUnit must be set before navigating, because videoList reads it when its
            // fragment object is constructed.
            MainApp.currentBook.currentUnit = unit;
            // More than one video opens the section list. Exactly one skips the list and starts
            // the player at index 0. A count of 0 or less navigates nowhere after the back step.
            if (unit.videocount > 1) {
                videoUnit.this.activity.navController.navigate(R.id.id_videolist, (Bundle) null, (NavOptions) null);
            } else if (unit.videocount == 1) {
                unit.StudyingIndex = 0;
                videoUnit.this.activity.navController.navigate(R.id.id_videomain, (Bundle) null, (NavOptions) null);
            }
        }
    }

    @Override // app.phonetic.fragment.PhoneticFragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        text = "VideoUnit";
        return layoutInflater.inflate(R.layout.fragment_videounit, viewGroup, false);
    }

    @Override // app.phonetic.fragment.PhoneticFragment, androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override // app.phonetic.fragment.PhoneticFragment
    public void onAudioChunk(int messageID, String str, JSONArray messageJSONArray, String str2, byte[] bArr) {
        // 100 is the ID sent by getAllUnits in onViewCreated. The JSON array of units is
        // deserialized into the shared unitList, replacing any previous list.
        if (messageID == 100) {
            if (messageJSONArray != null) {
                MainApp.currentBook.unitList = (ArrayList) new Gson().fromJson(messageJSONArray.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType());
                loadUnits();
            }
            // The popup is closed even when the array was null, ending the wait.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void loadUnits() {
        if (MainApp.currentBook.unitList.size() > 0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.unitList.get(i);
                // _index keeps the unit's position in the full unitList, which differs from its
                // row position once non-video units are filtered out.
                unit._index = i;
                if (unit.is_video > 0) {
                    // For example, unitname "Unit 1" with unittitle "Hello" gives "Unit 1 Hello";
                    // when the two strings are equal the name appears once.
                    unit.fullName = !unit.unittitle.equals(unit.unitname) ? unit.unitname + " " + unit.unittitle : unit.unitname;
                    // The level is 102 when ads are skipped and 101 while the book loads.
                    // Otherwise it is 2 - is_video: is_video 1 gives 1 (free), while 2 gives 0 and
                    // 3 gives -1, both locked.
                    unit.userType = MainApp.skipAd ? 102 : MainApp.currentBook.isLoading ? 101 : 2 - unit.is_video;
                    units.add(unit);
                }
            }
            // The filtered list is stored for reuse and also backs the adapter, so row positions
            // index into it.
            MainApp.currentBook.unitListCache = units;
            unitList.setAdapter(new UnitAdapter(getContext(), units));
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        activity.setTitles(MainApp.currentBook.selectBookHint, "视频学习");
        // Covers are kept per book under filesDir/book<index>/unit/.
        unitDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/unit/";
        File tmpdir = new File(unitDir);
        if (!tmpdir.exists()) {
            // If the folder cannot be created, the method returns before the list view gets its
            // click listener or its data.
            if (!tmpdir.mkdirs()) return;
        }

        unitList = rootView.findViewById(R.id.lvUnitlist);
        // The click listener is attached once here; loadUnits sets the adapter later, possibly
        // only after the server reply arrives.
        unitList.setOnItemClickListener(new UnitItemClickListener());

        // A unit list already held by currentBook is reused. Otherwise a waiting popup is shown
        // centred on the window and the full unit list is requested.
        if (MainApp.currentBook.unitList != null && MainApp.currentBook.unitList.size() > 0) {
            loadUnits();
        } else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            final View popwindow = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popwindow);
            //在当前activity中相对于父view的位置显示（通过View parent能获取父view，也能获取当前activity中的根view即android.R.id.content的view)
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Message ID 100 matches the check in onAudioChunk.
            new ApiRequestTask(activity).getAllUnits(String.valueOf(100));
        }
    }
}
