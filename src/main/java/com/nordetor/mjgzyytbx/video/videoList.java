/*
 * Shows the sections of the current unit's video list and sends the user to the player screen for
 * the section they pick. The unit comes from MainApp.currentBook.currentUnit when the fragment
 * object is built. onViewCreated either binds the section maps already stored on that unit, or
 * shows a waiting popup and requests the list with message ID 80. onAudioChunk turns the reply
 * into maps on the unit, binds them through setupAdapter and closes the popup. Each map's UserType
 * value sets the row styling and decides whether a tap opens the player or a BeforeMainDialog.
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

import androidx.navigation.NavOptions;

import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.CommonUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class videoList extends PhoneticFragment {
    public ListView sectionList;
    /**
     * Read once, when the fragment object is created, so currentUnit must be set before navigating
     * here; onViewCreated stops early when it is null.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;

    /**
     * Binds the Integer UserType to the row layout and plain strings to text views; returning
     * false for any other pair leaves SimpleAdapter's own binding in place.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        @Override // android.widget.SimpleAdapter.ViewBinder
        public boolean setViewValue(View view, Object data, String str) {
            if (!(view instanceof TextView) || !(data instanceof String)) {
                if (!(view instanceof RelativeLayout) || !(data instanceof Integer)) {
                    return false;
                }
                RelativeLayout r = (RelativeLayout) view;
                int userType = (Integer) data;
                ImageView lockImg = r.findViewById(R.id.ivLock);
                TextView freeText = r.findViewById(R.id.tvFree);
                // 0 marks a locked section, with a dark background and the lock icon. Any other
                // value unlocks the row. Values below 100 (the 1 set by onAudioChunk) also show
                // the free label, while the 101 and 102 set by onAudioChunk hide it.
                if (userType == 0) {
                    r.setBackgroundColor(MainApp.app.getResources().getColor(R.color.colorPrimaryDark));
                    lockImg.setVisibility(View.VISIBLE);
                } else {
                    r.setBackgroundColor(MainApp.app.getResources().getColor(R.color.colorPrimary));
                    lockImg.setVisibility(View.GONE);
                    if (userType < 100) {
                        freeText.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                freeText.setVisibility(View.GONE);
                return true;
            }
            ((TextView) view).setText((String) data);
            return true;
        }
    }

    public class SectionItemClickListener implements AdapterView.OnItemClickListener {
        SectionItemClickListener() {
        }

        @Override // android.widget.AdapterView.OnItemClickListener
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            HashMap<String, Object> item = (HashMap) adapterView.getItemAtPosition(i);
            if (item == null) {
                return;
            }
            // A UserType of 0 or less, or any value that parseIntOrDefault falls back to its
            // default 0 for, opens the BeforeMainDialog instead of the player.
            if (CommonUtils.parseIntOrDefault(String.valueOf(item.get("UserType")), 0) <= 0) {
                new BeforeMainDialog(videoList.this.activity).show();
                return;
            }
            videoList.this.activity.navigateBackTopLevel();
            // The list position is stored on the shared unit before navigating; it is also the
            // index into unit.m_videolist, because the adapter wraps that list directly.
            videoList.this.unit.StudyingIndex = i;
            videoList.this.activity.navController.navigate(R.id.id_videomain, (Bundle) null, (NavOptions) null);
        }
    }

    @Override // app.phonetic.fragment.PhoneticFragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        text = "VideoList";
        return layoutInflater.inflate(R.layout.fragment_videolist, viewGroup, false);
    }

    @Override // app.phonetic.fragment.PhoneticFragment, androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the fragment destroyed and closes a waiting popup that is still open, so it does
        // not stay on screen after the view is gone.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override // app.phonetic.fragment.PhoneticFragment
    public void onAudioChunk(int messageID, String messageString, JSONArray messageJSONArray, String url, byte[] buffer) {
        // 80 is the ID passed to fetchVideoList in onViewCreated. Each element is an array read by
        // position: id, name, file name, file URL, media type, script text, part and subtitle
        // name; index 8 is read and discarded.
        if (messageID == 80) {
            if (messageJSONArray != null) {
                for (int i = 0; i < messageJSONArray.length(); i++) {
                    JSONArray json = messageJSONArray.optJSONArray(i);
                    int vid = json.optInt(0, 0);
                    String vname = json.optString(1, "");
                    String fname = json.optString(2, "");
                    String furl = json.optString(3, "");
                    int type = json.optInt(4, 0);
                    String vtext = json.optString(5, "");
                    int part = json.optInt(6, 0);
                    String vsubname = json.optString(7, "");
                    json.optInt(8, 0);
                    // Access level is 102 when ads are skipped and 101 while the book is loading.
                    // Otherwise it is 0 (locked) from position freecount onward and 1 before it,
                    // so freecount 2 with four entries gives 1, 1, 0, 0.
                    int usertype = 1;
                    if (MainApp.skipAd)
                        usertype = 102;
                    else if (MainApp.currentBook.isLoading)
                        usertype = 101;
                    else if (i >= unit.freecount) usertype = 0;
                    HashMap<String, Object> video = new HashMap<String, Object>();
                    video.put("VideoID", vid);
                    video.put("VideoName", vname);
                    video.put("SubName", vsubname);
                    video.put("FileName", fname);
                    video.put("FileURL", furl);
                    video.put("MediaType", type);
                    video.put("UserType", usertype);
                    video.put("Script", vtext);
                    video.put("Part", part);
                    // Entries are appended, so the list has to start empty; onViewCreated replaces
                    // it with a new list before each request.
                    unit.m_videolist.add(video);
                }
                setupAdapter();
            }
            // The popup is closed even when the reply carried no array, so a null array still ends
            // the wait.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void setupAdapter() {
        // The adapter wraps unit.m_videolist itself. UserType is mapped to the whole row layout
        // rlSection, which is why the binder's Integer branch handles RelativeLayout. sectionList
        // must already be looked up, so this runs only after onViewCreated has set it.
        SimpleAdapter mAdapter = new SimpleAdapter(activity, unit.m_videolist, R.layout.item_videosection, new String[]{"UserType", "VideoName", "SubName"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        mAdapter.setViewBinder(new SectionViewBinder());
        sectionList.setAdapter(mAdapter);
        sectionList.setOnItemClickListener(new SectionItemClickListener());
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        // Returns before super.onViewCreated when no unit was selected, so the title and the list
        // are never set up.
        if (unit == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }

        super.onViewCreated(view, bundle);
        activity.setTitles("视频学习", unit.unitname);

        sectionList = rootView.findViewById(R.id.lvSectionlist);

        // A non-empty list left on the unit from an earlier visit is shown without a new request.
        if (unit.m_videolist != null && unit.m_videolist.size() > 0) {
            setupAdapter();
        } else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            final View popwindow = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popwindow);
            //在当前activity中相对于父view的位置显示（通过View parent能获取父view，也能获取当前activity中的根view即android.R.id.content的view)
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // An empty list left on the unit is dropped and replaced by a new one for onAudioChunk
            // to fill.
            if (unit.m_videolist != null) {
                unit.m_videolist.clear();
                unit.m_videolist.trimToSize();
                unit.m_videolist = null;
            }
            unit.m_videolist = new ArrayList<HashMap<String, Object>>();
            // The arguments are the message ID 80 that onAudioChunk checks, the current book index
            // and the unit's _id.
            new ApiRequestTask(activity).fetchVideoList(String.valueOf(80), String.valueOf(MainApp.currentBook.currentBookIndex), String.valueOf(unit._id));
        }
    }
}
