/*
 * Shows the units of the current book that contain words, as a list from which a dictation is
 * started. When MainApp.currentBook holds no units, onViewCreated shows a waiting popup and asks
 * ApiRequestTask for all units, and onAudioChunk parses the returned JSON into that book and
 * dismisses the popup. populateUnitList filters the units, sets each one's display fields and
 * binds UnitAdapter, which draws the lock and free-trial marks from userType. ItemClickListener
 * reads the same userType to choose between BeforeMainDialog for locked rows and
 * DictationTypeDialog, which gets a UnitTypeListener carrying the tapped unit.
 */
package com.nordetor.mjgzyytbx.tingxie;

import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.startup.dialog.BeforeMainDialog;
import app.dialog.DictationTypeDialog;
import app.util.CommonUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class DictationUnit extends PhoneticFragment {
    public ListView unitListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DictationUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // The popup is attached to the activity's decor view, so it is dismissed here and the
        // field cleared, and a later onAudioChunk then has no popup to dismiss.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onAudioChunk(int success, String errorMessage, JSONArray data, String role, byte[] audioData) {
        // Only a status of 100 is acted on; any other status leaves both the unit list and a
        // showing popup as they are.
        if (success == 100) {
            if (data != null) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // BookInfo.UnitInfo objects rather than plain maps.
                Type musicType = new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType();
                // This replaces the list shared on MainApp.currentBook, so later visits to this
                // fragment find it filled and skip the network request.
                MainApp.currentBook.unitList = new Gson().fromJson(data.toString(), musicType);
                populateUnitList();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Builds a filtered copy rather than editing unitList, so units without words stay in the
     * shared list while only word units reach the adapter.
     */
    public final void populateUnitList() {
        if (MainApp.currentBook.unitList.size() > 0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();

            // 只保留含单词的单元
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.unitList.get(i);
                // _index keeps the position in the full list, because rows shift after filtering:
                // if unit 0 has is_word 0, unit 1 shows as row 0 with _index 1.
                unitInfo._index = i;
                if (unitInfo.is_word > 0) {
                    // Equal name and title give the name alone, so "Unit 1" and "Unit 1" yields
                    // "Unit 1", while "Unit 1" and "Hello" yields "Unit 1 Hello".
                    unitInfo.fullName = unitInfo.unittitle.equals(unitInfo.unitname) ? unitInfo.unitname : unitInfo.unitname + " " + unitInfo.unittitle;
                    // With skipAd set every row gets 102, otherwise 101 while the book is loading;
                    // failing both, is_word 1 gives 1 (open, free tag) and is_word 2 gives 0
                    // (locked).
                    unitInfo.userType = MainApp.skipAd ? 102 : (MainApp.currentBook.isLoading ? 101 : 2 - unitInfo.is_word);
                    units.add(unitInfo);
                }
            }

            // The filtered list is kept on the book as well as handed to the adapter.
            MainApp.currentBook.unitListCache = units;
            UnitAdapter adapter = new UnitAdapter(getContext(), units);
            unitListView.setAdapter(adapter);
            // The click listener reads items through the adapter, so it sees the filtered list.
            unitListView.setOnItemClickListener(new ItemClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);
        activity.setTitles(MainApp.currentBook.selectBookHint, "听写助手");
        unitListView = rootView.findViewById(R.id.lvUnitlist);
        // Both a null and an empty list trigger a fresh request.
        if (MainApp.currentBook.unitList == null || MainApp.currentBook.unitList.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The result is not handled here; onAudioChunk is where a unit list is parsed and the
            // popup dismissed.
            new ApiRequestTask(activity).getAllUnits(String.valueOf(100));
        } else {
            populateUnitList();
        }
    }

    /**
     * Binds the filtered units to rows; getItem returns the UnitInfo itself, which
     * ItemClickListener casts back.
     */
    public class UnitAdapter extends BaseAdapter {

        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is given; the holder stores its
            // child views so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_exerunit, parent, false);
                holder = new ViewHolder();
                holder.lockLayout = convertView.findViewById(R.id.flUnit);
                holder.unitName = convertView.findViewById(R.id.tvUnitName);
                holder.unitIndex = convertView.findViewById(R.id.tvUnitIndex);
                holder.unitTitle = convertView.findViewById(R.id.tvUnitTitle);
                holder.unitCn = convertView.findViewById(R.id.tvUnitCn);
                holder.freeTag = convertView.findViewById(R.id.tvFree);
                holder.doneLayout = convertView.findViewById(R.id.llDone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The done marker is hidden on every row.
            holder.doneLayout.setVisibility(View.GONE);
            BookInfo.UnitInfo unitInfo = units.get(position);
            ArrayList<String> unitNamePart = CommonUtils.splitNameSuffix(unitInfo.unitname);
            String unitName = "";
            String unitNum = "";

            // One part gives only a name; two or three parts give a name and the second part as
            // the number, any third part is dropped; any other count shows the raw unitname.
            if(unitNamePart.size()==1){
                unitName=unitNamePart.get(0);

            }else if (unitNamePart.size()==2 || unitNamePart.size()==3){
                unitName=unitNamePart.get(0);
                unitNum=unitNamePart.get(1);
            }else{
                unitName=unitInfo.unitname;

            }

            // 去除单元序号中的“-”
            unitNum = unitNum.replace("-","");
            // An empty unittitle falls back to unitname, so the title line is never left blank
            // when a name exists.
            String unitTitle = TextUtils.isEmpty(unitInfo.unittitle) ? unitInfo.unitname : unitInfo.unittitle;
            // Both visibility states are set because a recycled row may carry the other state from
            // an earlier unit.
            if ("".equals(unitNum)) {
                holder.unitIndex.setVisibility(View.GONE);
            } else {
                holder.unitIndex.setVisibility(View.VISIBLE);
                holder.unitIndex.setText(unitNum);
            }
            holder.unitName.setText(unitName);
            holder.unitTitle.setText(unitTitle);
            holder.unitCn.setText(unitInfo.namecn);

            // 设置锁定标记
            if (unitInfo.userType > 0) {
                // Any userType above 0 clears the lock overlay; 0 or below draws the lock drawable
                // as the frame's foreground.
                holder.lockLayout.setForeground(null);
            } else {
                holder.lockLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked3));
            }

            // 设置试用标记
            if (unitInfo.userType > 0 && unitInfo.userType < 100) {
                // Only userType 1 to 99 shows the free tag, so rows given 101 or 102 are open but
                // untagged.
                holder.freeTag.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the tag's space, so row layout does not shift.
                holder.freeTag.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        public class ViewHolder {
            public FrameLayout lockLayout;
            public TextView unitName;
            public TextView unitIndex;
            public TextView unitTitle;
            public TextView unitCn;
            public TextView freeTag;
            public LinearLayout doneLayout;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            // getItemAtPosition returns the adapter item, here the UnitInfo for the tapped row.
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) adapterView.getItemAtPosition(index);
            if (unitInfo == null)
                return;

            // The threshold matches the lock overlay drawn in getView, so a row that looks locked
            // opens BeforeMainDialog.
            if (unitInfo.userType <= 0) {
                BeforeMainDialog bmd = new BeforeMainDialog(activity);
                bmd.show();
            } else {
                activity.navigateBackTopLevel();
                DictationTypeDialog dialog = new DictationTypeDialog(activity, new UnitTypeListener(unitInfo, index));
                // The window is configured and the dialog shown only when both the dialog and its
                // window exist; otherwise the tap does nothing further.
                if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
                    Window window2 = dialog.dialog.getWindow();
                    window2.setContentView(dialog.view);
                    // Width is 0.88 of MainApp.screenWidth, truncated: 1000 gives 880.
                    dialog.dialog.getWindow().setLayout((int) (0.88 * MainApp.screenWidth), WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.dialog.show();
                }
            }
        }
    }

    /** The chosen row, read by DictationTypeDialog when it closes. */
    public class UnitTypeListener implements DictationTypeDialog.DictationTypeListener {
        public final BookInfo.UnitInfo unitInfo;
        public final int position;
        /**
         * Keeps a reference to the enclosing fragment alongside the unit and its row position.
         */
        public final DictationUnit page = DictationUnit.this;

        public UnitTypeListener(BookInfo.UnitInfo unitInfo, int position) {
            this.unitInfo = unitInfo;
            this.position = position;
        }
    }
}
