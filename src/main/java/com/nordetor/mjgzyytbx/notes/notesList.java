/*
 * Shows the notes of the app's current unit as a list, fetching them from the server when the unit
 * has none yet. On view creation a non-empty m_noteslist is shown at once; otherwise a waiting
 * popup appears, the list is reset and a signed request with funcid 145 and the unit id is sent.
 * The reply arrives in onAudioChunk, which turns each row into a title/content map, appends it to
 * the unit's list, shows the list and closes the popup. A single note skips the list and opens the
 * note screen directly, and tapping an item records its index in the unit's StudyingIndex before
 * opening that screen.
 */
package com.nordetor.mjgzyytbx.notes;

import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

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

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class notesList extends PhoneticFragment {

    /**
     * Taken once from the app-wide current unit when the fragment is created; the notes list and
     * StudyingIndex written below live on that shared object.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "NotesList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }
    public ListView listView;
    /**
     * 显示笔记列表；只有一条笔记时直接打开该笔记
     */
    public final void populateNotesList() {
        // With exactly one note, index 0 is chosen and the note screen opens directly, so no
        // adapter is built.
        if (unitInfo.m_noteslist.size() == 1) {
            unitInfo.StudyingIndex = 0;
            activity.navController.navigate(R.id.id_notesmain, null, null);
            return;
        }
        // The adapter is built on m_noteslist itself, so a list position equals the note's index;
        // only the NoteTitle value is bound, into tvSectionName.
        SimpleAdapter listAdapter = new SimpleAdapter(activity, unitInfo.m_noteslist, R.layout.item_simplesection,
                new String[]{"NoteTitle"}, new int[]{R.id.tvSectionName});
        listAdapter.setViewBinder(new NoteViewBinder());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new NoteItemClickListener());
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("学霸笔记", unitInfo.unitname);

        // listView has to be set here before populateNotesList runs, since that method gives it
        // its adapter.
        listView = (ListView) rootView.findViewById(R.id.lvSectionlist);
        // A null or empty list sends a request; a list that already has notes is shown without
        // one.
        if (unitInfo.m_noteslist != null && unitInfo.m_noteslist.size() > 0) {
            populateNotesList();
        } else {
            popupWindow = new PopupWindow();
            //设置弹窗的宽高
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);//设置弹窗内可点击
            View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popView);//设置加载布局
            // The waiting popup stays up until onAudioChunk or onDestroyView dismisses it.
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // A fresh list is set before the request so onAudioChunk appends to it. If the
            // response carries no data, it stays empty and the next visit requests again.
            unitInfo.m_noteslist = new ArrayList<>();

            ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
            // 145 must match the funcId checked in onAudioChunk.
            HashMap postData = AppUtils.createMap("funcid", String.valueOf(145));
            // The unit id is read from the app's current unit at the moment the request is built.
            postData.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
            apiRequestTask.addSignedParams(postData);
            apiRequestTask.requestType = 1;
            apiRequestTask.url = "https://api.example/v3/bookdata/XBNotes";
            apiRequestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;

        // Dismissing here keeps the popup from outliving the view, and clearing the field makes a
        // later reply skip its own dismiss.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    // 请求 145 的结果：每行为 [标题, 内容]
    @Override
    public void onAudioChunk(int funcId, String message, JSONArray data, String extra, byte[] bytes) {
        if (funcId == 145) {
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    // Each row is read as an array; a missing title or content becomes an empty
                    // string, and notes are appended after any entries already in the list.
                    JSONArray row = data.optJSONArray(i);
                    HashMap note = AppUtils.createMapOfPairs("NoteTitle",
                            row.optString(0, ""), "NoteData", row.optString(1, ""));
                    unitInfo.m_noteslist.add(note);
                }
                // Also runs when data has no rows, leaving an empty list; a single row opens that
                // note directly instead.
                populateNotesList();
            }
            // Closed for every reply to 145, including one whose data is null.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public static class NoteViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // The & operator evaluates both instanceof checks; String data is set as the
            // TextView's text.
            if ((view instanceof TextView) & (data instanceof String)) {
                ((TextView) view).setText((String) data);
                return true;
            } else if ((view instanceof RelativeLayout) & (data instanceof Integer)) {
                RelativeLayout layout = (RelativeLayout) view;
                ImageView ivLock = (ImageView) layout.findViewById(R.id.ivLock);
                TextView tvFree = (TextView) layout.findViewById(R.id.tvFree);
                ivLock.setVisibility(View.GONE);
                tvFree.setVisibility(View.GONE);
                return true;
            }
            // Returning false lets SimpleAdapter apply its default binding to this view.
            return false;
        }
    }

    // 点击笔记条目时打开该笔记
    public class NoteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // navigateBackTopLevel runs before the chosen index is stored and the note screen
            // opens.
            activity.navigateBackTopLevel();
            unitInfo.StudyingIndex = position;
            activity.navController.navigate(R.id.id_notesmain, null, null);
        }
    }

}
