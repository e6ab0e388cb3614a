/*
 * Searches videos by text, shows the results and remembers the last search across visits.
 * onViewCreated restores the saved query and result list from shared preferences and binds them.
 * The query button clears the shared unit's data and sends a request with function id 107. Its
 * reply reaches onAudioChunk, which fills the unit's video list, binds it, and saves both the
 * query and the list back to preferences as JSON. bindList attaches a SimpleAdapter with a binder
 * that accepts UserType as an Integer, String or Double, and a click stores the row position on
 * the unit before opening the video screen.
 */
package com.nordetor.mjgzyytbx.video;

import com.google.gson.Gson;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;
import app.util.CommonUtils;
import com.google.gson.reflect.TypeToken;

public class findVideo extends PhoneticFragment {

    /**
     * Results live in the unit that was current when this fragment was constructed, so a search
     * replaces that unit's video list.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    public EditText inputEdit;
    /**
     * Holds the last trimmed query. onAudioChunk saves it together with the results, so it must be
     * set before the request is sent.
     */
    public String searchText;
    public Button clearButton;
    public View splitView;
    public ListView sectionList;
    public TextView tipsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        text = "FindVideo";
        return inflater.inflate(R.layout.fragment_findvideo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "");

        sectionList = rootView.findViewById(R.id.lvSectionlist);
        tipsView = rootView.findViewById(R.id.tvTips);
        clearButton = rootView.findViewById(R.id.btClear);
        splitView = rootView.findViewById(R.id.vvSplit);
        inputEdit = rootView.findViewById(R.id.edInput);
        final Button queryButton = rootView.findViewById(R.id.btQuery);

        tipsView.setVisibility(View.GONE);

        // The query and list are kept in the preferences file with an empty name; the list is the
        // JSON text written by onAudioChunk.
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        searchText = sharedPreferences.getString("FindSongString", "");
        String songListString = sharedPreferences.getString("FindSongList", "");
        if (!TextUtils.isEmpty(songListString)) {
            // In Object-typed maps Gson decodes JSON numbers as Double and strings as String,
            // which is why SearchViewBinder checks several types.
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();
            Gson jsonEncoder = new Gson();
            // The restored list replaces the unit's list only when something was saved; otherwise
            // the unit's existing list is left as it is.
            unitInfo.m_videolist = jsonEncoder.fromJson(songListString, type);
        }
        // A saved query restores the input text and clear controls. Saved results are bound;
        // without them the tip is shown instead.
        if (!TextUtils.isEmpty(searchText)) {
            inputEdit.setText(searchText);
            clearButton.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);

            if (unitInfo.m_videolist != null && unitInfo.m_videolist.size() > 0) {
                tipsView.setVisibility(View.GONE);
                bindList();
            } else {
                tipsView.setVisibility(View.VISIBLE);
            }
        } else {
            // With no saved query the input and clear controls are reset and no list is bound.
            inputEdit.setText("");
            clearButton.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }

        // 设置按钮监听
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a query of only spaces sends nothing.
                searchText = inputEdit.getText().toString().trim();
                if (searchText.length() > 0) {
                    // The unit's data is cleared and a new empty list is assigned first, so
                    // onAudioChunk appends to an empty list.
                    unitInfo.clearData();
                    unitInfo.m_videolist = new ArrayList<HashMap<String, Object>>();

                    ApiRequestTask requestTask = new ApiRequestTask(activity);
                    HashMap<String, String> extraparams = AppUtils.createMapOfPairs(
                            "funcid", String.valueOf(107),
                            "querystring", searchText);
                    AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, extraparams, "bookid", "videoonly", "0");
                    extraparams.put("mediatype", "-1");
                    requestTask.addSignedParams(extraparams);
                    requestTask.requestType = 1;
                    requestTask.url = "https://service.example/v3/Lesson/findsong";
                    // The reply arrives in onAudioChunk with FunctionID 107.
                    requestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);

                    // The keyboard is hidden only on API level 23 (M) and above, and only when
                    // some view holds focus.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && activity.getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }

                    clearButton.setVisibility(View.VISIBLE);
                    splitView.setVisibility(View.VISIBLE);
                    // Runs only after a non-blank query has been sent.
                    MainApp.app.maybeShowAd(activity, 3);
                }
            }
        });
        // Clearing only empties the input and hides the controls; the bound list and saved
        // preferences stay as they are.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setText("");
                clearButton.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the fragment as gone and closes any popup held by the base fragment, so it does
        // not outlive the view.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onAudioChunk(int FunctionID, String msg, JSONArray jsonArray, String scripts, byte[] bytes) {
        if (FunctionID == 107) {
            // A null reply leaves the list untouched and skips saving, but the popup is still
            // closed below.
            if (jsonArray != null) {
                // 数据处理
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray nodeArray = jsonArray.optJSONArray(i);
                    int VideoID = nodeArray.optInt(0, 0);
                    String VideoName = nodeArray.optString(1, "");
                    String FileName = nodeArray.optString(2, "");
                    String FileURL = nodeArray.optString(3, "");
                    int MediaType = nodeArray.optInt(4, 0);
                    String Script = nodeArray.optString(5, "");
                    int Part = nodeArray.optInt(6, 0);
                    String SubName = nodeArray.optString(7, "");
                    // UserType is 102 with skipAd, otherwise 101 while loading, otherwise 1 for
                    // the first freecount results and 0 after them. With freecount 2, the third
                    // result gets 0 and shows as locked.
                    int UserType = MainApp.skipAd ? 102 : (MainApp.currentBook.isLoading ? 101 : (i < unitInfo.freecount ? 1 : 0));

                    HashMap<String, Object> itemHashMap = new HashMap<String, Object>();
                    AppUtils.putIntAndString(VideoID, itemHashMap, "VideoID", "VideoName", VideoName);
                    itemHashMap.put("SubName", SubName);
                    itemHashMap.put("FileName", FileName);
                    itemHashMap.put("FileURL", FileURL);
                    // Numeric fields are stored as strings, so after the JSON round trip they come
                    // back as String rather than Double.
                    itemHashMap.put("MediaType", String.valueOf(MediaType));
                    itemHashMap.put("UserType", String.valueOf(UserType));
                    itemHashMap.put("Script", Script);
                    itemHashMap.put("Part", String.valueOf(Part));
                    unitInfo.m_videolist.add(itemHashMap);
                }

                // 数据显示
                if (unitInfo.m_videolist.size() > 0) {
                    tipsView.setVisibility(View.GONE);
                    bindList();
                } else {
                    tipsView.setVisibility(View.VISIBLE);
                }
                // The query and results are saved after every non-null reply, even an empty one,
                // so reopening the screen restores exactly this search.
                SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                editor.putString("FindSongString", searchText);

                Gson jsonEncoder = new Gson();
                String songListString = jsonEncoder.toJson(unitInfo.m_videolist);
                editor.putString("FindSongList", songListString);
                editor.apply();
            }

            // The popup, if any, is closed whatever the reply held.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Rebuilds the adapter over the unit's current list; sectionList must already be assigned.
     */
    public final void bindList() {
        // 添加数据
        SimpleAdapter sectionAdapter = new SimpleAdapter(
                activity, unitInfo.m_videolist, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        sectionAdapter.setViewBinder(new SearchViewBinder());
        sectionList.setAdapter(sectionAdapter);

        // 设置亮点击事件监听
        sectionList.setOnItemClickListener(new SearchItemClickListener());
    }

    public class SearchItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are the maps from the unit's list, so the position also indexes that list.
            HashMap<String, Object> itemHashMap = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (itemHashMap == null) {
                return;
            }
            int UserType = CommonUtils.parseIntOrDefault(String.valueOf(itemHashMap.get("UserType")), 0);

            // Rows with UserType 0 or below, or with an unparsable value, open BeforeMainDialog.
            // Others store their position in StudyingIndex before the video screen opens.
            if (UserType <= 0) {
                new BeforeMainDialog(activity).show();
            } else {
                activity.navigateBackTopLevel();
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_videomain, null, null);
            }
        }
    }

    public static class SearchViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Only the row layout is handled here. Text views return false and are filled by
            // SimpleAdapter's default binding from the value's string form.
            if (view instanceof RelativeLayout) {
                RelativeLayout rootView = (RelativeLayout) view;

                // 从数据中获取会员类型对应策略
                int UserType;
                // The value can be an Integer, a numeric String, or a Double as Gson produces for
                // JSON numbers; any other type, including null, counts as 0.
                if (data instanceof Integer) {
                    UserType = (Integer) data;
                } else if (data instanceof String) {
                    UserType = CommonUtils.parseIntOrDefault((String) data, 0);
                } else if (data instanceof Double) {
                    UserType = ((Double) data).intValue();
                } else {
                    UserType = 0;
                }
                ImageView ivLock = rootView.findViewById(R.id.ivLock);
                TextView tvFree = rootView.findViewById(R.id.tvFree);
                // UserType 0 gives the dark background and the lock icon. Other values give the
                // primary background without the lock, and values below 100 also show the free
                // label.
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
                return false;
            }
        }
    }
}
