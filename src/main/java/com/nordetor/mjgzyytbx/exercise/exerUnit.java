/*
 * Lists the current book's units that have an exercise, with each unit's last score, and opens the
 * exercise screen for a unit that is not locked. When the view is created it shows a waiting popup
 * and sends a request: all units (code 100) if the shared unit list is empty, otherwise unit
 * scores (code 126). onAudioChunk handles each reply by its code. Code 100 stores the parsed units
 * and then asks for scores; code 126 merges the scores into the units, builds the filtered list,
 * binds the adapter and dismisses the popup. The state lives on MainApp.currentBook and is shared
 * with other screens.
 */
package com.nordetor.mjgzyytbx.exercise;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.module.common.exercise.DismissPopupTask;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.util.ArrayList;

import org.json.JSONArray;

public class exerUnit extends PhoneticFragment {

    public ListView listView;

    @Override
    public void onAudioChunk(int code, String sourceText, JSONArray jsonArray, String errInfo, byte[] audioBytes) {
        // A code-100 reply replaces the whole shared unit list and then chains the score request.
        // If its array is null, nothing more happens and the waiting popup stays open.
        if (code == 100) {
            if (jsonArray != null) {
                MainApp.currentBook.unitList = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());

                // 获取单元测成绩
                new ApiRequestTask(activity).fetchUnitScore(String.valueOf(126));
            }
        } else if (code == 126) { // 获取单元测成绩
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray tmpArray = jsonArray.optJSONArray(i);
                    // Each row is an array of unit id, last score and right rate. Missing values
                    // default to 0, to -1 (meaning untested) and to "0.0%".
                    int unit_id = tmpArray.optInt(0, 0);
                    int unitlastscore = tmpArray.optInt(1, -1);
                    String unitrightrate = tmpArray.optString(2, "0.0%");

                    // A linear search by _id where the first match wins. A score row whose id
                    // matches no unit is ignored.
                    ArrayList<BookInfo.UnitInfo> items = MainApp.currentBook.unitList;
                    BookInfo.UnitInfo unit = null;
                    if (items != null) {
                        for (BookInfo.UnitInfo item : items) {
                            if (item._id == unit_id) {
                                unit = item;
                                break;
                            }
                        }
                    }
                    if (unit != null) {
                        unit.exerlastscore = unitlastscore;
                        unit.exerrightrate = unitrightrate;
                    }
                }
            }

            // This runs even when the score array is null, so the units keep whatever scores they
            // already had.
            if (MainApp.currentBook.unitList.size() > 0) {
                ArrayList<BookInfo.UnitInfo> listcache = new ArrayList<>();
                for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                    BookInfo.UnitInfo item = MainApp.currentBook.unitList.get(i);
                    // _index keeps the position in the full unit list. Adapter positions count
                    // only the filtered units, so the two can differ.
                    item._index = i;
                    if (item.is_exercise > 0) { // 单元试卷测试
                        // For example, unitname "Unit 1" and unittitle "Hello" give "Unit 1
                        // Hello", while equal strings give just "Unit 1".
                        item.fullName = item.unittitle.equals(item.unitname) ? item.unitname : item.unitname + " " + item.unittitle;
                        // skipAd gives 102, otherwise isLoading gives 101, otherwise is_exercise 1
                        // gives 1 and is_exercise 2 gives 0. The adapter and the click listener
                        // treat 0 or below as locked, 1 to 99 as free, and 100 or more as open
                        // with no free label.
                        item.userType = MainApp.skipAd ? 102 : MainApp.currentBook.isLoading ? 101 : (2 - item.is_exercise);
                        listcache.add(item);
                    }
                }
                // The filtered list is saved on the shared book, and its indexes match the
                // positions later stored as currentUnitIndex.
                MainApp.currentBook.unitListCache = listcache;
                exerUnit.UnitAdapter adapter = new exerUnit.UnitAdapter(getContext(), listcache);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new exerUnit.UnitClickListener());
                // The popup is dismissed 100 ms after the adapter is set, through a posted task.
                listView.postDelayed(new DismissPopupTask(this), 100);
            } else {
                // With no units, the popup is dismissed at once and a message tells the user there
                // is no unit information.
                new DismissPopupTask(this).run();
                Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed and cleared here, so it does not stay over the activity window
        // after the view is gone.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.selectBookHint, "同步练习");

        // rootView is read here after super.onViewCreated, so the base class is expected to have
        // set it.
        listView = rootView.findViewById(R.id.lvUnitlist);

        // The waiting popup is focusable and centred on the activity's decor view. It stays open
        // until a DismissPopupTask runs from one of the reply paths.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        //设置窗口内容
        View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popView);
        //显示窗口
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // With no cached units, this asks for all units first; the score request is then sent from
        // the code-100 reply. Otherwise it goes straight to the score request.
        if (MainApp.currentBook.unitList == null || MainApp.currentBook.unitList.size() <= 0) {
            ApiRequestTask task = new ApiRequestTask(activity);
            task.getAllUnits(String.valueOf(100));
            return;
        }

        // 获取单元测成绩
        new ApiRequestTask(activity).fetchUnitScore(String.valueOf(126));
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        /**
         * The list is kept by reference, so later changes to the same unit objects appear on the
         * next redraw.
         */
        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> unitInfos) {
            this.units = unitInfos;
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
            ViewHolder viewHolder;
            // Child views are looked up once per inflated row and kept in the tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_exerunit, parent, false);

                viewHolder = new exerUnit.UnitAdapter.ViewHolder();
                viewHolder.layout = convertView.findViewById(R.id.flUnit);
                viewHolder.nameView = convertView.findViewById(R.id.tvUnitName);
                viewHolder.indexView = convertView.findViewById(R.id.tvUnitIndex);
                viewHolder.titleView = convertView.findViewById(R.id.tvUnitTitle);

                viewHolder.cnNameView = convertView.findViewById(R.id.tvUnitCn);
                viewHolder.freeView = convertView.findViewById(R.id.tvFree);
                LinearLayout llDone = convertView.findViewById(R.id.llDone);
                viewHolder.doneIcon = convertView.findViewById(R.id.ivDone);
                viewHolder.doneText = convertView.findViewById(R.id.tvDone);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (exerUnit.UnitAdapter.ViewHolder) convertView.getTag();
            }

            BookInfo.UnitInfo unitInfo = units.get(position);

            // For the book whose index is 125, the unit name is blanked inside the shared UnitInfo
            // itself, not only for this row.
            if (MainApp.currentBook.currentBookIndex == 125)
                unitInfo.unitname = "";
            // A result of one part gives only a name. Two or three parts give the first as the
            // name and the second as the suffix. Any other count keeps the whole unitname with no
            // suffix.
            ArrayList<String> names = CommonUtils.splitNameSuffix(unitInfo.unitname);
            String realName;
            String suffix = "";
            if (names.size() == 1) {
                realName = names.get(0);
            } else if (names.size() == 2 || names.size() == 3) {
                realName = names.get(0);
                suffix = names.get(1);
            } else {
                realName = unitInfo.unitname;
            }
            // Hyphens are removed from the suffix. A suffix left empty hides the index view.
            suffix = suffix.replace("-", "");

            // An empty title falls back to the unit name.
            String unittitle = TextUtils.isEmpty(unitInfo.unittitle) ? unitInfo.unitname : unitInfo.unittitle;
            if ("".equals(suffix)) {
                viewHolder.indexView.setVisibility(View.GONE);
            } else {
                viewHolder.indexView.setVisibility(View.VISIBLE);
                viewHolder.indexView.setText(suffix);
            }
            viewHolder.nameView.setText(realName);
            viewHolder.titleView.setText(unittitle);
            viewHolder.cnNameView.setText(unitInfo.namecn);

            // Units with userType 0 or below get the lock drawable as a foreground overlay. Only
            // userType 1 to 99 shows the free label.
            viewHolder.layout.setForeground(unitInfo.userType <= 0 ? getResources().getDrawable(R.drawable.ic_locked3) : null);
            viewHolder.freeView.setVisibility(unitInfo.userType > 0 && unitInfo.userType < 100 ? View.VISIBLE : View.INVISIBLE);

            // -1 means the unit has not been tested.
            if (unitInfo.exerlastscore < 0) {
                viewHolder.doneText.setText("未测");
            } else {
                String strscore;
                // Scores 0 to 9 are shown as a bare 0, since splitting a one-digit string would
                // leave an empty whole part.
                if (unitInfo.exerlastscore <= 9) {
                    strscore = "得分：0";
                } else {
                    // 分数以十分之一为单位，最后一位为小数
                    String strmark = String.valueOf(unitInfo.exerlastscore);
                    // Example: a score of 85 becomes "8" + "." + "5", giving "得分：8.5".
                    strscore = new StringBuilder("得分：")
                            .append(strmark.substring(0, strmark.length() - 1))
                            .append(".")
                            .append(strmark.substring(strmark.length() - 1))
                            .toString();
                }
                viewHolder.doneText.setText(strscore);
            }
            // Image level 1 marks a tested unit and level 0 an untested one.
            viewHolder.doneIcon.setImageLevel(unitInfo.exerlastscore >= 0 ? 1 : 0);

            return convertView;
        }

        public class ViewHolder {
            public FrameLayout layout;
            public TextView nameView;
            public TextView indexView;
            public TextView titleView;
            public TextView cnNameView;

            public TextView freeView;
            public TextView doneText;
            public ImageView doneIcon;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position counts within the filtered list, which matches the indexes of
            // unitListCache.
            BookInfo.UnitInfo item = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (item == null)
                return;
            // Locked units open the dialog instead of the exercise.
            if (item.userType <= 0) {
                // 弹窗
                new BeforeMainDialog(activity).show();
            } else {
                // This returns to the top level first, then records the chosen unit and its
                // position on the shared book before moving to the exercise start screen, which
                // reads them.
                activity.navigateBackTopLevel();
                MainApp.currentBook.currentUnit = item;
                MainApp.currentBook.currentUnitIndex = position;
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
        }
    }
}
