/*
 * Shows the current book's units that have notes content as a list with thumbnails and names, and
 * opens a tapped unit. On view creation it makes a per-book unit folder, then shows
 * MainApp.currentBook.unitList at once or, when that list is null or empty, shows a waiting popup
 * and requests all units. The reply arrives in onAudioChunk under callsign 100, replaces unitList
 * and goes through showUnitList. showUnitList filters units by unitFlag and derives each unit's
 * userType, and UnitAdapter rows decode or fetch thumbnails and draw them through setThumbnail.
 * The shared MainApp.currentBook state carries the chosen unit to the next screen.
 */
package com.nordetor.mjgzyytbx.notes;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.util.CommonUtils;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;

import android.content.Context;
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

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class notesUnit extends PhoneticFragment {

    /**
     * Draws a unit thumbnail and sets the free label from userType. At or below zero the lock icon
     * is laid over the bitmap; otherwise the bitmap is shown as is. The label is visible only for
     * 1 to 99, so it is hidden for 101 and 102 from showUnitList. Example: flag 1 gives userType
     * 1, so there is no lock and the label shows; flag 2 gives userType 0, so there is a lock and
     * no label. A null freeTextView leaves only the image set.
     */
    public static void setThumbnail(
            notesUnit Activity,
            Bitmap unlockedBitmap,
            int userType,
            ImageView thumbView,
            TextView freeTextView
    ) {
        // Icon size in pixels, converted from the dimension resource for the screen density.
        int size = thumbView.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        Bitmap finalBitmap;
        if (userType <= 0) {
            // Locked units get the lock icon drawn over their thumbnail
            Bitmap lockIcon = CommonUtils.drawableToBitmap(Activity.activity,
                    R.drawable.ic_locked, size, size, false);
            CommonUtils.drawableToBitmap(Activity.activity,
                    R.drawable.ic_square, size, size, false);
            finalBitmap = CommonUtils.overlayBitmapWithAlpha(unlockedBitmap, lockIcon, 90, 0.5f);
        } else {
            finalBitmap = unlockedBitmap;
        }

        thumbView.setImageBitmap(finalBitmap);

        if (freeTextView != null) {
            if (userType > 0 && userType < 100) {
                freeTextView.setVisibility(View.VISIBLE);
            } else {
                freeTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public ListView listView;
    /**
     * Set in onViewCreated; getView prefixes each unit's photo name with it to get the local
     * thumbnail path.
     */
    public String unitPath;

    /** The unit's flag for the page's content (is_notes here): 0 none, 1 free, 2 locked. */
    public int unitFlag(BookInfo.UnitInfo unitInfo) {
        // showUnitList keeps only units where this is above zero and sets userType to 2 minus it,
        // so 1 stays 1 and 2 becomes 0, unless skipAd or loading overrides it.
        return unitInfo.is_notes;
    }

    /** Where a tap on an open unit goes. */
    public int listDestination() {
        return R.id.id_noteslist;
    }

    @Override
    public void onAudioChunk(int callsign, String response, JSONArray data, String sBase64, byte[] audio) {
        switch (callsign) {
            case 100: {
                // Reply to the request made with callsign 100 in onViewCreated; the array is
                // parsed into the shared unitList, replacing any earlier list, and then shown.
                if (data != null) {
                    Gson jsonTool = new Gson();
                    MainApp.currentBook.unitList = (ArrayList<BookInfo.UnitInfo>) jsonTool.fromJson(data.toString(),
                            new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                            }.getType());
                    showUnitList();
                }
                // Dismissed whether or not data arrived; with null data no list is shown.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "NotesUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The waiting popup is dismissed here so it does not stay on screen when the view goes
        // away before the unit reply arrives.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the filtered list given to UnitAdapter, not the full unitList; the
            // unit's place in the full list is kept in _index.
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null) return;

            // userType at or below zero, a flag 2 unit when neither skipAd nor loading applies,
            // opens BeforeMainDialog instead of the unit.
            if (unitInfo.userType <= 0) new BeforeMainDialog(activity).show();
            else {
                activity.playClick();
                // The chosen unit and index are stored before navigating so the destination finds
                // them in MainApp.currentBook.
                MainApp.currentBook.currentUnit = unitInfo;
                MainApp.currentBook.currentUnitIndex = position;
                activity.navController.navigate(listDestination(), null, null);
            }
        }
    }

    /**
     * Adapter over the filtered units; each row keeps its UnitViewHolder as the view tag, so
     * findViewById runs only when a row is first inflated.
     */
    public class UnitAdapter extends BaseAdapter {
        public class UnitViewHolder {
            public ImageView icon;
            public TextView nameText, cnNameText, freeText;
        }

        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                viewHolder = new UnitViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.ivUnitface);
                viewHolder.nameText = convertView.findViewById(R.id.tven);
                viewHolder.cnNameText = convertView.findViewById(R.id.tvcn);
                viewHolder.freeText = convertView.findViewById(R.id.tvFree);

                convertView.setTag(viewHolder);
            }
            else viewHolder = (UnitViewHolder) convertView.getTag();

            BookInfo.UnitInfo unitInfo = units.get(position);
            String photoPath = unitPath + unitInfo.photo;
            File imageFile = new File(photoPath);
            // A missing path, a directory or an empty file all count as absent, so an empty file
            // left on disk is fetched again instead of decoded.
            boolean needDownloadPhoto = !imageFile.exists() || !imageFile.isFile()
                    || imageFile.length() <= 0L;

            // Set before either branch: when a recycled row is rebound to another unit, the tag
            // changes and the callback of a load still running for the old unit does nothing.
            viewHolder.icon.setTag(photoPath);
            if (needDownloadPhoto) {
                // Arguments are the remote URL and then the local path; the thumbnail is set in
                // the callback once loading finishes, if the row still shows this unit.
                new BitmapLoadTask(bitmap -> {
                    if (!photoPath.equals(viewHolder.icon.getTag())) return;
                    setThumbnail(notesUnit.this, bitmap, unitInfo.userType, viewHolder.icon,
                            viewHolder.freeText);
                }, true).executeOnExecutor(ApiRequestTask.cachedExecutor,
                        new String[]{unitInfo.photourl, photoPath});
            }
            else {
                // An existing file is decoded on the calling thread each time the row is bound.
                Bitmap unlockedBitmap = BitmapFactory.decodeFile(photoPath);
                setThumbnail(notesUnit.this, unlockedBitmap, unitInfo.userType, viewHolder.icon,
                        viewHolder.freeText);
            }

            viewHolder.nameText.setText(unitInfo.fullName);
            viewHolder.cnNameText.setText(unitInfo.namecn);

            return convertView;
        }
    }

    /**
     * Both callers reach this only after unitList has been assigned. An empty list only shows a
     * toast and leaves any existing adapter in place.
     */
    public final void showUnitList() {
        if (MainApp.currentBook.unitList.size() > 0) {
            ArrayList<BookInfo.UnitInfo> notesUnits = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.unitList.get(i);
                // _index records each unit's place in the full list before filtering, since
                // adapter positions count only the kept units.
                unitInfo._index = i;

                if (unitFlag(unitInfo) > 0) {
                    // Example: unitname Unit 1 with unittitle Hello gives Unit 1 Hello; equal
                    // strings give the name once.
                    unitInfo.fullName = unitInfo.unittitle.equals(unitInfo.unitname) ? unitInfo.unitname
                            : unitInfo.unitname + " " + unitInfo.unittitle;
                    // skipAd takes precedence and gives 102, loading gives 101; both are above 99,
                    // so the unit opens on tap and shows neither lock nor free label.
                    unitInfo.userType = MainApp.skipAd ? 102 : (MainApp.currentBook.isLoading ?
                            101 : 2 - unitFlag(unitInfo));
                    notesUnits.add(unitInfo);
                }
            }
            // The book keeps the same filtered list the adapter shows.
            MainApp.currentBook.unitListCache = notesUnits;

            // Each call builds a new adapter and click listener, replacing the previous ones.
            UnitAdapter unitAdapter = new UnitAdapter(requireContext(), notesUnits);
            listView.setAdapter(unitAdapter);
            listView.setOnItemClickListener(new UnitItemClickListener());
        }
        else Toast.makeText(requireContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(null, "学霸笔记");
        listView = rootView.findViewById(R.id.lvUnitlist);

        // Per-book thumbnail folder, built from the files directory, /book, the current book index
        // and /unit/.
        unitPath = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/unit/");
        File fs = new File(unitPath);
        // If the folder cannot be made the method returns before loading, so neither the list nor
        // the waiting popup appears.
        if (!fs.exists()) if (!fs.mkdirs()) return;

        // With no units yet, a focusable waiting popup sits in the centre of the screen until
        // onAudioChunk dismisses it.
        if (MainApp.currentBook.unitList == null || MainApp.currentBook.unitList.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            View contentView = View.inflate(requireContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);

            ApiRequestTask apiTask = new ApiRequestTask(activity);
            // The callsign 100 passed here is the case onAudioChunk handles the reply under.
            apiTask.getAllUnits(String.valueOf(100));
        }
        else showUnitList();
    }
}
