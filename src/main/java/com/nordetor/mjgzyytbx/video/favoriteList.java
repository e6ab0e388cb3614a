/*
 * Shows the current unit's video list, fetching it from the server when needed and letting the
 * user open an entry. onViewCreated either binds the list already cached on the shared unit
 * object, or shows a waiting popup and sends a request with function id 105. The base fragment
 * delivers the reply to onAudioChunk, which fills the unit's video list, binds it and closes the
 * popup. bindList attaches a SimpleAdapter whose binder styles each row by its UserType value. The
 * click listener stores the chosen position on the unit before navigating to the video screen.
 */
package com.nordetor.mjgzyytbx.video;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;
import app.util.CommonUtils;

public class favoriteList extends PhoneticFragment {

    /**
     * The unit is read once, when the fragment object is built, so the list, freecount and
     * StudyingIndex used below all belong to whichever unit was current at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    public ListView sectionList;
    public TextView tipsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        text = "FavoriteList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a unit there is nothing to request or show, so the screen stops here with a
        // toast and the list and tips views stay unassigned.
        if (unitInfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        activity.setTitles(null, unitInfo.unitname);

        sectionList = rootView.findViewById(R.id.lvSectionlist);
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setVisibility(View.GONE);

        // A new request is made when no list is cached or when the book's isVisible flag is set. A
        // parsed reply clears isVisible, so later visits reuse the cached list.
        if (unitInfo.m_videolist == null || unitInfo.m_videolist.size() <= 0 || MainApp.currentBook.isVisible) {
            // 数据请求
            popupWindow = new PopupWindow();
            popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The popup takes focus while the request runs and is shown centered on the decor
            // view. It is closed in onAudioChunk or onDestroyView.
            popupWindow.setFocusable(true);
            View popWindow = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popWindow);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The previous list is emptied and dropped before a new empty one is assigned, so rows
            // from an earlier load never mix with the reply.
            if (unitInfo.m_videolist != null) {
                unitInfo.m_videolist.clear();
                unitInfo.m_videolist.trimToSize();
                unitInfo.m_videolist = null;
            }
            unitInfo.m_videolist = new ArrayList<HashMap<String, Object>>();

            MainApp.currentBook.currentUnit.StudyingPage = 1;
            ApiRequestTask requestTask = new ApiRequestTask(activity);
            HashMap<String, String> extraparams = AppUtils.createMap("funcid", String.valueOf(105));
            AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, extraparams, "bookid", "pageindex", "0");
            extraparams.put("pagesize", "0");
            requestTask.addSignedParams(extraparams);
            requestTask.requestType = 1;
            requestTask.url = "https://service.example/v3/userdata/videobook";
            // The request runs on the shared cached executor; its reply comes back through
            // onAudioChunk with FunctionID 105.
            requestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
        } else {
            // 数据绑定
            bindList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the fragment as gone and closes the waiting popup, so the popup does not stay on
        // screen after the view is destroyed.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onAudioChunk(int FunctionID, String msg, JSONArray jsonArray, String scripts, byte[] bytes) {
        if (FunctionID == 105) {
            // The tip is shown first and hidden only once at least one row has been added, so an
            // empty or malformed reply leaves it visible.
            tipsView.setVisibility(View.VISIBLE);

            if (jsonArray != null) {
                // 数据处理
                int pageindex = jsonArray.optInt(0, 0);
                int pagesize = jsonArray.optInt(1, 20);
                int totalsize = jsonArray.optInt(2, 0);
                int totalpage = jsonArray.optInt(3, 0);
                JSONArray recordArray = jsonArray.optJSONArray(4);
                // Records are read only when both totals are positive; a reply with total count 0
                // adds nothing even if index 4 holds rows.
                if (recordArray != null && totalsize > 0 && totalpage > 0) {
                    // 数据状态解析
                    for (int i = 0; i < recordArray.length(); i++) {
                        // Each record is a positional array: id, name, file name, URL, media type,
                        // script, part, sub name and add time.
                        JSONArray nodeArray = recordArray.optJSONArray(i);
                        int VideoID = nodeArray.optInt(0, 0);
                        String VideoName = nodeArray.optString(1, "");
                        String FileName = nodeArray.optString(2, "");
                        String FileURL = nodeArray.optString(3, "");
                        int MediaType = nodeArray.optInt(4, 0);
                        String Script = nodeArray.optString(5, "");
                        int Part = nodeArray.optInt(6, 0);
                        String SubName = nodeArray.optString(7, "");
                        String AddTime = nodeArray.optString(8, "");
                        // UserType is 102 when skipAd is set, otherwise 101 while the book
                        // isLoading, otherwise 1 for the first freecount rows and 0 after them.
                        // With freecount 3, rows 0 to 2 get 1 and row 3 gets 0.
                        int UserType = MainApp.skipAd ? 102 : (MainApp.currentBook.isLoading ? 101 : (i < unitInfo.freecount ? 1 : 0));

                        HashMap<String, Object> itemHashMap = new HashMap<String, Object>();
                        itemHashMap.put("VideoID", VideoID);
                        itemHashMap.put("VideoName", VideoName);
                        itemHashMap.put("SubName", SubName);
                        itemHashMap.put("FileName", FileName);
                        itemHashMap.put("FileURL", FileURL);
                        itemHashMap.put("MediaType", MediaType);
                        // Stored as an Integer, which is the type VideoViewBinder's layout branch
                        // expects.
                        itemHashMap.put("UserType", UserType);
                        itemHashMap.put("Script", Script);
                        itemHashMap.put("Part", Part);
                        itemHashMap.put("AddTime", AddTime);
                        unitInfo.m_videolist.add(itemHashMap);
                    }
                    // 显示列表
                    MainApp.currentBook.isVisible = false;
                    if (unitInfo.m_videolist.size() > 0) {
                        tipsView.setVisibility(View.GONE);
                        bindList();
                    }
                }
            }

            // The popup is closed whatever the reply held, including a null array.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Binds the unit's current list to the ListView, so sectionList must already be assigned. The
     * adapter and click listener are created anew on each call.
     */
    public final void bindList() {
        // 添加数据
        SimpleAdapter sectionAdapter = new SimpleAdapter(
                activity, unitInfo.m_videolist, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        sectionAdapter.setViewBinder(new VideoViewBinder());
        sectionList.setAdapter(sectionAdapter);

        // 设置亮点击事件监听
        sectionList.setOnItemClickListener(new VideoItemClickListener());
    }

    public class VideoItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are the maps from the unit's list, so the position also indexes that list.
            HashMap<String, Object> itemHashMap = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (itemHashMap == null) {
                return;
            }
            // UserType is read back through its string form, falling back to 0.
            int UserType = CommonUtils.parseIntOrDefault(String.valueOf(itemHashMap.get("UserType")), 0);

            // Rows with UserType 0 or below open BeforeMainDialog. Other rows store their position
            // in StudyingIndex before the video screen opens.
            if (UserType <= 0) {
                new BeforeMainDialog(activity).show();
            } else {
                activity.navigateBackTopLevel();
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_videomain, null, null);
            }
        }
    }

    public static class VideoViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Plain strings go straight into text views.
            if ((view instanceof TextView) && (data instanceof String)) {
                ((TextView) view).setText((String) data);
                return true;
            } else if ((view instanceof RelativeLayout) && (data instanceof Integer)) {
                RelativeLayout rootView = (RelativeLayout) view;
                int UserType = (Integer) data;
                ImageView ivLock = rootView.findViewById(R.id.ivLock);
                TextView tvFree = rootView.findViewById(R.id.tvFree);
                // UserType 0 gives the dark background with the lock icon. Any other value gives
                // the primary background without the lock, and values below 100 also show the free
                // label, so 101 and 102 hide it.
                if (UserType == 0) {
                    rootView.setBackgroundColor(MainApp.app.getResources().getColor(R.color.colorPrimaryDark));
                    ivLock.setVisibility(View.VISIBLE);
                } else {
                    rootView.setBackgroundColor(MainApp.app.getResources().getColor(R.color.colorPrimary));
                    ivLock.setVisibility(View.GONE);
                    if (UserType < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tvFree.setVisibility(View.GONE);
                return true;
            } else {
                // Returning false leaves the view to SimpleAdapter's default binding.
                return false;
            }
        }
    }
}
