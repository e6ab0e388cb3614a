/*
 * Shows the current book's units as a grid of cover cards and opens the unit the user picks. When
 * the view is created, it uses the unit list already held in MainApp.currentBook; if that list is
 * empty, it shows a waiting popup and requests the list, and onAudioChunk parses the type-100
 * reply into currentBook.unitList, calls loadUnits and closes the popup. loadUnits keeps only
 * units with is_text above zero, gives each a display name and a userType, and binds them to the
 * grid through UnitAdapter. UnitAdapter decodes each cover from the unit folder or starts a
 * BitmapLoadTask for it. Clicking an unlocked unit records it in MainApp.currentBook and navigates
 * to the unit screen, while a locked unit shows a dialog instead.
 */
package com.nordetor.mjgzyytbx.textbook;

import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class TextbookUnit extends PhoneticFragment {
    public GridView unitGrid;

    /**
     * Folder keyed by the current book index where cover images are looked up; getView appends
     * each unit's photo file name to it.
     */
    public String unitDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "TextbookUnit";
        View rootView = inflater.inflate(R.layout.fragment_wordunit, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // The waiting popup is dismissed and cleared here, so a late unit-list reply finds it null
        // and does not dismiss it again.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onAudioChunk(int type, String msg, JSONArray data, String extra, byte[] audio) {
        if (type == 100) { // 获取所有单元列表完成
            if (data != null) {
                // Gson parses the re-serialized array into UnitInfo objects and replaces any
                // earlier list. A null data leaves the old list untouched, but the popup is still
                // closed below.
                MainApp.currentBook.unitList = (ArrayList<BookInfo.UnitInfo>) new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
                loadUnits();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    // Locked units are greyed out; units with 0 < userType < 100 show the free label.
    public static void bindUnitCover(TextbookUnit host, FrameLayout baseLayout, Bitmap bitmap, int userType, ImageView faceImage, ImageView lockImage, TextView freeText) {
        // Foreground stays null for unlocked units, which clears any grey overlay left on a
        // recycled cell.
        Drawable foreground = null;
        if (userType <= 0) {
            lockImage.setVisibility(View.VISIBLE);
            foreground = baseLayout.getResources().getDrawable(R.drawable.shape_transgray);
        } else {
            lockImage.setVisibility(View.GONE);
        }
        baseLayout.setForeground(foreground);
        if (faceImage != null) {
            faceImage.setImageBitmap(bitmap);
        }
        if (freeText != null) {
            if (userType > 0 && userType < 100) {
                freeText.setVisibility(View.VISIBLE);
            } else {
                freeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.selectBookHint, "课文详解");
        unitGrid = rootView.findViewById(R.id.gvUnitlist);
        // The path is built by AppUtils from MainApp.filesDir, "/book", the current book index and
        // "/unit/".
        unitDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookIndex, "/unit/");
        File fileDir = new File(unitDir);
        // If the folder is missing and cannot be created, the method returns before any units are
        // loaded or requested, leaving the grid without an adapter.
        if (!fileDir.exists() && !fileDir.mkdirs()) {
            return;
        }
        // A non-empty cached list is shown at once. A null or empty list triggers a request, and
        // onAudioChunk calls loadUnits when the reply arrives.
        if (MainApp.currentBook.unitList != null && MainApp.currentBook.unitList.size() > 0) {
            loadUnits();
        } else {
            // This focusable WRAP_CONTENT popup, centred over the activity's decor view, serves as
            // the wait indicator until onAudioChunk or onPause dismisses it.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popupView = View.inflate(getContext(), R.layout.popwindow_waiting,null);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);

            ApiRequestTask task = new ApiRequestTask(activity);
            // The request is made with "100", the same value onAudioChunk tests as the reply type.
            task.getAllUnits(String.valueOf(100));
        }
    }

    /**
     * Expects MainApp.currentBook.unitList to be non-null; both callers check or set it first.
     */
    public final void loadUnits() {
        if (MainApp.currentBook.unitList.size() > 0) {
            ArrayList<BookInfo.UnitInfo> gridList = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.unitList.get(i);
                // _index keeps the position in the full unitList, so it can differ from the grid
                // position: if unit 0 has is_text 0 and is skipped, unit 1 appears at grid
                // position 0 with _index 1.
                unit._index = i;
                if (unit.is_text > 0) {
                    // Avoids repeating the same text: unitname "Unit 1" with unittitle "Hello"
                    // gives "Unit 1 Hello", while equal name and title give just "Unit 1".
                    unit.fullName = unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
                    // userType drives locking and the free label. With skipAd it is 102, and while
                    // currentBook.isLoading it is 101; both are unlocked without the label.
                    // Otherwise is_text 1 gives 1 (unlocked, free label) and is_text 2 gives 0
                    // (locked, greyed, and a click opens BeforeMainDialog).
                    unit.userType = MainApp.skipAd ? 102 : (!MainApp.currentBook.isLoading ? (2 - unit.is_text) : 101);
                    gridList.add(unit);
                }
            }
            // The filtered list stored here is the same list object the adapter displays.
            MainApp.currentBook.unitListCache = gridList;
            UnitAdapter adapter = new UnitAdapter(getContext(), gridList);
            unitGrid.setAdapter(adapter);
            unitGrid.setOnItemClickListener(new UnitClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> unitList) {
            this.units = unitList;
            this.inflater = LayoutInflater.from(context);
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

        /**
         * Per-row view cache stored as the row's tag, so recycled rows skip findViewById.
         */
        public class UnitViewHolder{
            public FrameLayout baseLayout;
            public ImageView faceImage;
            public ImageView lockImage;
            public TextView titleView;
            public TextView enText;
            public TextView cnText;
            public TextView freeText;
            /**
             * The unit this row currently shows; the async cover callback compares against it to
             * detect that the row was recycled for another unit.
             */
            public BookInfo.UnitInfo boundUnit;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_textbookunit, parent, false);
                holder = new UnitViewHolder();
                holder.baseLayout = convertView.findViewById(R.id.flBase);
                holder.faceImage = convertView.findViewById(R.id.ivUnitface);
                holder.lockImage = convertView.findViewById(R.id.ivLock);
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.enText = convertView.findViewById(R.id.tven);
                holder.cnText = convertView.findViewById(R.id.tvcn);
                holder.freeText = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (UnitViewHolder) convertView.getTag();
            }
            BookInfo.UnitInfo unitInfo = units.get(position);
            holder.boundUnit = unitInfo;
            // isDownloaded stays true when the cover file is missing, is not a regular file or is
            // empty, which sends it down the BitmapLoadTask path; an existing non-empty file is
            // decoded directly.
            boolean isDownloaded = true;
            String fileName = unitInfo.photo;
            String photoUrl = unitInfo.photourl;
            String localPath = unitDir + fileName;
            File localFile = new File(localPath);
            if (localFile.exists() && localFile.isFile() && localFile.length() > 0) {
                isDownloaded = false;
            }
            if (isDownloaded) {
                UnitViewHolder holderRef = holder;
                // The task runs on ApiRequestTask.cachedExecutor with photoUrl and localPath. By
                // the time it returns, the row may show another unit, so the cover is bound only
                // if boundUnit is still this same object (reference comparison).
                new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (holderRef.boundUnit == unitInfo) {
                            bindUnitCover(TextbookUnit.this, holderRef.baseLayout, bitmap, unitInfo.userType, holderRef.faceImage, holderRef.lockImage, holderRef.freeText);
                        }
                    }
                }, true).executeOnExecutor(ApiRequestTask.cachedExecutor, photoUrl, localPath);
            } else {
                // decodeFile returns null for an undecodable file; the cover image is then
                // cleared, but lock and label state are still applied.
                Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                bindUnitCover(TextbookUnit.this, holder.baseLayout, bitmap, unitInfo.userType, holder.faceImage, holder.lockImage, holder.freeText);
            }
            holder.titleView.setText(unitInfo.unitname);
            // An empty unittitle or namecn falls back to unitname, so neither line is left blank.
            if (unitInfo.unittitle.length() > 0) {
                holder.enText.setText(unitInfo.unittitle);
            } else {
                holder.enText.setText(unitInfo.unitname);
            }
            if (unitInfo.namecn.length() > 0) {
                holder.cnText.setText(unitInfo.namecn);
            } else {
                holder.cnText.setText(unitInfo.unitname);
            }
            return convertView;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns the adapter's item, so position indexes the filtered list,
            // not the full unitList.
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null) {
                return;
            }
            // Uses the same threshold as bindUnitCover: a userType of 0 or below is treated as
            // locked, and the click shows BeforeMainDialog without changing the current unit.
            if (unitInfo.userType <= 0) {
                new BeforeMainDialog(activity).show();
            } else {
                // The back stack is reset to the top level first, then currentUnit and
                // currentUnitIndex are set before the textbook main destination is opened.
                // currentUnitIndex receives the grid position, not the unit's _index.
                activity.navigateBackTopLevel();
                MainApp.currentBook.currentUnit = unitInfo;
                MainApp.currentBook.currentUnitIndex = position;
                activity.navController.navigate(R.id.id_textbookmain, null, null);
            }
        }
    }
}
