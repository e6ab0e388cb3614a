/*
 * Lists the patterns of the current unit, each row showing the English text and its meaning, and
 * opens the chosen one. The unit is read from MainApp.currentBook.currentUnit when the fragment
 * object is built. onViewCreated shows the unit's m_patternlist if it has entries; otherwise it
 * shows a waiting popup, assigns a fresh list and sends a signed request. The reply returns
 * through onAudioChunk under callsign 150, where each row becomes a WordRecord appended to that
 * list before showPatterns binds it to PatternAdapter. A tap stores the position in the unit's
 * StudyingIndex and moves to the pattern screen.
 */
package com.nordetor.mjgzyytbx.pattern;

import app.book.model.WordRecord;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class patternList extends PhoneticFragment {

    /**
     * Adapter over the unit's list itself, not a copy. getCount treats a null list as empty, but
     * getItem and getView assume it is set.
     */
    public static class PatternAdapter extends BaseAdapter {
        public static class PatternViewHolder {
            public TextView englishText, chineseText;
        }

        public final ArrayList<WordRecord> patterns;
        public LayoutInflater inflater;

        public PatternAdapter(Context context, ArrayList<WordRecord> patterns) {
            this.patterns = patterns;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return patterns != null ? patterns.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return patterns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PatternViewHolder viewHolder;
            // A recycled row reuses the holder kept in its tag instead of looking the views up
            // again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pattern, parent, false);
                viewHolder = new PatternViewHolder();
                viewHolder.englishText = convertView.findViewById(R.id.tvShowen);
                viewHolder.chineseText = convertView.findViewById(R.id.tvTxtcn);

                convertView.setTag(viewHolder);
            }
            else viewHolder = (PatternViewHolder) convertView.getTag();

            WordRecord pattern = patterns.get(position);
            viewHolder.englishText.setText(pattern.word);
            viewHolder.chineseText.setText(pattern.meaning);

            return convertView;
        }
    }

    public class PatternItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WordRecord wordInfo = (WordRecord) parent.getItemAtPosition(position);
            if (wordInfo == null) return;

            // position indexes m_patternlist directly, since the adapter is built on that list; it
            // is stored on the unit before navigating so the next screen can read it there.
            activity.playClick();
            unit.StudyingIndex = position;
            activity.navController.navigate(R.id.id_patternmain, null, null);
        }
    }

    /**
     * Captured once when the fragment object is built, so it keeps the unit that was current then
     * even if currentUnit changes later; null here makes onViewCreated stop with an error toast.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public ListView listView;

    @Override
    public void onAudioChunk(int callSign, String response, JSONArray data, String sBase64, byte[] audio) {
        switch (callSign) {
            case 150: {
                // Each element must be an array of thirteen positional fields: id, word, meaning,
                // phonetic, the audio, video and image URLs, stone count, remword, remSentence,
                // position, and the rem audio and video URLs. Missing fields fall back to 0 or an
                // empty string.
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        WordRecord ww = new WordRecord();
                        JSONArray item = data.optJSONArray(i);
                        int wordId = item.optInt(0, 0);
                        String word = item.optString(1, "");
                        String cnWord = item.optString(2, "");
                        String phonetic = item.optString(3, "");
                        String audioUrl = item.optString(4, "");
                        String videoUrl = item.optString(5, "");
                        String imageUrl = item.optString(6, "");
                        int stoneNum = item.optInt(7, 0);
                        String remword = item.optString(8, "");
                        String remSentence = item.optString(9, "");
                        String position = item.optString(10, "");
                        String remAudioUrl = item.optString(11, "");
                        String remVideoUrl = item.optString(12, "");
                        ww.id = wordId;
                        ww.word = word;
                        ww.meaning = cnWord;
                        ww.phonetic = phonetic;
                        ww.audioUrl = audioUrl;
                        ww.videoUrl = videoUrl;
                        ww.imageUrl = imageUrl;
                        ww.stoneNum = stoneNum;
                        ww.remWord = remword;
                        ww.remSentence = remSentence;
                        ww.position = position;
                        ww.remAudioUrl = remAudioUrl;
                        ww.remVideoUrl = remVideoUrl;
                        // patternMain and patternFollow cache each medium under its URL's file name.
                        ww.audioName = Uri.parse(audioUrl).getLastPathSegment();
                        ww.videoName = Uri.parse(videoUrl).getLastPathSegment();
                        ww.imageName = Uri.parse(imageUrl).getLastPathSegment();
                        unit.m_patternlist.add(ww);
                    }

                    // Rows are appended to the list assigned in onViewCreated; an empty result
                    // only shows a toast and sets no adapter.
                    if (unit.m_patternlist.size() > 0) showPatterns();
                    else Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
                }
                else Toast.makeText(activity, "未获取到句型！", Toast.LENGTH_SHORT).show();

                // Dismissed whatever the result, including a null reply.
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
        text = "PatternList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super.onViewCreated, so neither the base setup nor the request runs for a
        // missing unit.
        if (unit == null) {
            Toast.makeText(requireContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("重点句型", unit.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);

        // A null or an empty list triggers a fetch; a filled list is reused, so patterns are
        // requested only while the unit has none.
        if (unit.m_patternlist == null || unit.m_patternlist.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            View contentView = View.inflate(requireContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);

            if (unit.m_patternlist != null) {
                unit.m_patternlist.clear();
                unit.m_patternlist.trimToSize();
                unit.m_patternlist = null;
            }

            // The list must exist before the request, because onAudioChunk appends to it without a
            // null check.
            unit.m_patternlist = new ArrayList<>();
            ApiRequestTask apiTask = new ApiRequestTask(activity);

            // funcid 150 is the number onAudioChunk handles the reply under; the unit id comes
            // from currentBook.currentUnit, which matches the unit field unless currentUnit has
            // changed since construction.
            HashMap requests = AppUtils.createMap("funcid",
                    String.valueOf(150));
            requests.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
            apiTask.addSignedParams(requests);
            apiTask.requestType = 1;
            apiTask.url = "https://api.service.example/v3/Lesson/patternlist";
            apiTask.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
        }
        else showPatterns();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the waiting popup if the reply has not arrived, so it does not outlive the
        // view.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public final void showPatterns() {
        // Needs listView set and m_patternlist non-null; each call builds a new adapter and
        // listener over the same list.
        PatternAdapter patternAdapter = new PatternAdapter(activity, unit.m_patternlist);
        listView.setAdapter(patternAdapter);
        listView.setOnItemClickListener(new PatternItemClickListener());
    }
}
