/*
 * Plays the video for each entry of the unit chosen on the previous screen, whose id it reads from
 * AppState. onViewCreated sets up the VideoView, its MediaController and the full-screen button,
 * then sends request 136. onAudioChunk turns the reply into BookTag entries, fills the grid
 * through LetterAdapter and starts the first entry with playLetter, which LetterClickListener also
 * calls on each tap. playLetter sets currentIndex, the selection flags, videoUrl and letterTitle.
 * pauseVideo, resumeVideo and onActivityResult all use savedPosition, so playback continues where
 * it stopped, including after the full-screen activity returns.
 */
package com.nordetor.mjgzyytbx.pindu;

import app.book.model.BookTag;
import app.state.AppState;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.video.FilmPlayOnActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class PDMain extends PhoneticFragment {
    public MediaController mediaController;
    public ProgressBar loadingBar;
    public GridView letterGrid;
    public ArrayList<BookTag> letters;
    /**
     * Stays -1 until playLetter first runs; resumeVideo treats -1 as nothing to resume.
     */
    public int currentIndex = -1;
    public VideoView videoView;
    public LetterAdapter letterAdapter;
    public TextView titleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        text = "PDMain";
        return inflater.inflate(R.layout.fragment_letterinduction, container, false);
    }

    @Override
    public void pauseVideo() {
        // Stores the current playback position so resumeVideo can seek back to it.
        lifecycleCalled = true;
        videoView.pause();
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    public void resumeVideo() {
        lifecycleCalled = true;
        // Resumes only after the list has loaded and some entry has been chosen; before that there
        // is no video path to seek in.
        if (videoView != null && currentIndex != -1 && letters != null) {
            videoView.seekTo(this.savedPosition);
            videoView.start();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("", AppState.lastText);
        titleText = (TextView) rootView.findViewById(R.id.tt_tv);
        videoView = (VideoView)rootView.findViewById(R.id.video_view);
        Button qpButton = (Button)rootView.findViewById(R.id.qp_bt);
        letterGrid = (GridView) rootView.findViewById(R.id.gridView);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        activity.setTitles(null, AppState.lastText);

        ApiRequestTask billTask = new ApiRequestTask(activity);
        // The unit id comes from AppState.selectedId, which the unit list screen sets before
        // navigating here.
        AppUtils.submitTwoEntries("funcid", String.valueOf(136), "unitid", String.valueOf(AppState.selectedId), billTask);
        billTask.requestType = 1;
        billTask.url = "https://api.learnapp.example/v3/bookdata/simplewords";
        billTask.executeOnExecutor(ApiRequestTask.cachedExecutor);

        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner that playLetter shows before each setVideoPath, once the new
                // video is ready.
                loadingBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Does not pop up the controls when playback ends while the inherited paused flag
                // is set.
                if (paused) {
                    return;
                }
                mediaController.show();
            }
        });
        // Pauses the inline player and passes the title, URL and current position to
        // FilmPlayOnActivity under request code 11, which onActivityResult matches.
        qpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.pause();
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);// 播放视频
                intent.putExtra("title", letterTitle);
                intent.putExtra("url", videoUrl);
                intent.putExtra("time", videoView.getCurrentPosition());
                startActivityForResult(intent, 11);
            }
        });

    }

    @Override
    public void onAudioChunk(int func, String book, JSONArray array, String report, byte[] bytes) {
        switch (func) {
            case 136: {
                if (array != null) {
                    // Of the fourteen columns per row, only the name (1), file name (8) and proxy
                    // URL (9) are stored on each BookTag; the rest are read but not kept.
                    letters = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i) {
                        BookTag obj = new BookTag();
                        JSONArray jArray = array.optJSONArray(i);
                        int id = jArray.optInt(0, 0);
                        String name = jArray.optString(1, "");
                        String score = jArray.optString(2, "");
                        String scoreFunc = jArray.optString(3, "");
                        String contentTitle = jArray.optString(4, "");
                        String contentFunc = jArray.optString(5, "");
                        String contentId = jArray.optString(6, "");
                        String videoTitle = jArray.optString(7, "");
                        String videoName = jArray.optString(8, "");
                        String proxyUrl = jArray.optString(9, "");
                        String translateName = jArray.optString(10, "");
                        String clickRead = jArray.optString(11, "");
                        String repeat = jArray.optString(12, "");
                        String qpid = jArray.optString(13, "");

                        obj.label = name;
                        obj.fileName = videoName;
                        obj.proxyUrl = proxyUrl;

                        score = score.replace("|", "\r\n");
                        letters.add(obj);
                    }

                    if (letters.size() > 0) {
                        // The first entry is marked selected before the adapter is built, so its
                        // highlight shows as soon as the grid is drawn.
                        letters.get(0).selected = true;

                        letterAdapter = new LetterAdapter(activity, letters);
                        letterGrid.setAdapter(letterAdapter);
                        letterGrid.setOnItemClickListener(new LetterClickListener());

                        // Starts the first video without waiting for a tap.
                        playLetter(0);
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    public String videoUrl;
    public String letterTitle;
    @Override
    public void onActivityResult(int i, int i_result, Intent intent) {
        if (i == 11) {
            savedPosition = i_result;
        }
    }
    public int savedPosition = 0;

    public final void playLetter(int index) {
        currentIndex = index;
        // Entries from index 3 on open the dialog instead of playing unless isLoading or skipAd is
        // set, the same rule LetterAdapter uses to show the lock overlay. currentIndex is updated
        // before this check, so it changes even when the dialog is shown.
        if (index >= 3 && !MainApp.currentBook.isLoading && !MainApp.skipAd) {
            new BeforeMainDialog(activity).show();
        }
        else {
            BookTag obj = (BookTag) letters.get(index);

            titleText.setText(obj.label);
            letterTitle = obj.label;
            // Records the last studied entry under a key built from ItemStudied plus the activity
            // mode; apply writes it in the background.
            SharedPreferences.Editor edit = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
            edit.putString(AppUtils.startBuilder("ItemStudied").append(activity.mode).toString(),
                    AppUtils.startBuilder("您学习了字母组合“").append(letterTitle).append("").toString());
            edit.apply();

            // Prefer the cached video file; otherwise stream it through the proxy
            videoUrl = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + obj.fileName;
            // For example, with currentBookIndex 3 and fileName a.mp4 the cached path ends in
            // 3_a.mp4; a missing or zero-length file falls back to the proxy URL, which carries
            // the file name as a query parameter.
            File fVideo = new File(videoUrl);
            if (!fVideo.exists() || fVideo.length() <= 0) {
                videoUrl = MainApp.getProxy().getProxyUrl(obj.proxyUrl + "&filename=" + obj.fileName);
            }

            // Exactly one entry is left selected, the one now playing.
            for (int i = 0; i < letters.size(); i++) {
                letters.get(i).selected = i == currentIndex;
            }

            if (videoView.isPlaying()){
                videoView.pause();
            }
            // The spinner stays visible until onPrepared hides it for the new path.
            loadingBar.setVisibility(View.VISIBLE);
            videoView.setVideoPath(videoUrl);
            videoView.start();

            if (index >= 0) {
                // Redraws the grid so the new highlight and the cleared old one appear.
                letterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Inner class because getView reads getResources from the fragment for the selected color.
     */
    public class LetterAdapter extends BaseAdapter {
        public class LetterViewHolder {
            public LinearLayout letterLayout;
            public TextView letterText;

            LetterViewHolder() {
            }
        }

        public LayoutInflater inflater;
        public ArrayList<BookTag> items;

        public LetterAdapter(Context ctx, ArrayList<BookTag> items) {
            this.items = items;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LetterViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_letters, parent, false);

                holder = new LetterViewHolder();
                holder.letterText = (TextView)convertView.findViewById(R.id.tv);
                holder.letterLayout = (LinearLayout)convertView.findViewById(R.id.ll);

                convertView.setTag(holder);
            }
            else {
                holder = (LetterViewHolder)convertView.getTag();
            }

            BookTag obj = items.get(position);
            // The lock overlay follows the same condition as playLetter: hidden for the first
            // three positions, or for all of them when isLoading or skipAd is set.
            holder.letterLayout.setVisibility((position < 3 || MainApp.currentBook.isLoading || MainApp.skipAd) ? View.GONE : View.VISIBLE);
            holder.letterText.setText(obj.label);
            // Selected entries get the accent color as background and all others white; every row
            // sets its color, so recycled views never keep an old highlight.
            holder.letterText.setBackgroundColor(obj.selected ? getResources().getColor(R.color.colorAccent) : Color.WHITE);

            return convertView;
        }
    }
    public class LetterClickListener implements AdapterView.OnItemClickListener {
        @Override // android.widget.AdapterView.OnItemClickListener
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            BookTag obj = (BookTag)parent.getItemAtPosition(pos);
            // Taps on positions with no BookTag behind them are ignored.
            if (obj == null) {
                return;
            }
            playLetter(pos);
        }
    }

    public static final int defaultIndex = 0;
}
