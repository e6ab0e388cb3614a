/*
 * Plays the selected video of the current unit with synchronised subtitles and line-by-line follow
 * reading. onViewCreated loads the YSMJFiles settings, prepares the recording folder and wires
 * every button. It then calls startVideo directly, or, when the unit's list isn't loaded, shows a
 * waiting popup and requests list 80; onAudioChunk receives the rows and calls startVideo.
 * startVideo parses the script into three parallel lists indexed by currentLine, and subtitleTick
 * polls the position every 200 ms to choose the shown line. recordState lets only one of
 * recording, conversion or recording playback run at a time, and releasePlayer stops ticks,
 * timers, recorder and players.
 */
package com.nordetor.mjgzyytbx.video;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.VideoSettingsDialog;
import app.media.ApiRequestTask;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.media.view.VideoTouchListener;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;
import app.video.player.RecordVideoTask;
import app.util.CommonUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.mjview.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Watches one video of currentUnit.m_videolist (StudyingIndex): the video through the video cache
 * with its subtitles, follow-reading line by line with recording and scoring (RecordVideoTask),
 * favourites, the settings (VideoSettingsDialog's video variant) and full screen
 * (FilmPlayOnActivity, request 11). Script holds the subtitle lines, "\r\n"-joined, each
 * "start##end##foreign##Chinese" with the times in ms.
 */
public class videoMain extends PhoneticFragment {
    /**
     * Captured when the fragment is constructed; onViewCreated stops early if it is null.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public HashMap<String, Object> video;
    /**
     * Set by startVideo; while it is null the fullscreen button does nothing.
     */
    public String videoPath;
    public CustomVideoView videoView;
    /**
     * The video view's own player, kept from the prepared callback so setVideoVolume can mute or
     * restore the original sound; null until the video is prepared.
     */
    public MediaPlayer videoPlayer;
    public ProgressBar loadingBar;
    public TextView englishText, chineseText, recordLabel, statusText, scoreText;
    public ImageView recordIcon, audioIcon;
    public View scoreLayout;
    /**
     * A separate player for the learner's recordings, so a recording can sound over the muted
     * video.
     */
    public MediaPlayer mediaPlayer;
    public AudioEvents recorder;
    public CountDownTimer countdownTimer;
    // recordState: 0 none, 1 recording, 2 converting, 3 playing the recording
    public int recordState;
    public int recorderSize;
    public String recordDir;
    /**
     * The state of the line recorded most recently; RecordListener compares against it, so a late
     * score from an earlier recording is not shown.
     */
    public RecordState recordCallback;

    // The subtitle lines: times {start, end}, texts {foreign, Chinese}, and each line's record state
    public final ArrayList<int[]> lineTimes = new ArrayList<>();
    /**
     * parseScript appends to all three lists together, so index i in each refers to the same
     * subtitle line.
     */
    public final ArrayList<String[]> lineTexts = new ArrayList<>();
    public final ArrayList<RecordState> lineStates = new ArrayList<>();
    /**
     * Stays -1 until a line is first shown; recording, recording playback and the settings refresh
     * all check it before indexing the lists.
     */
    public int currentLine = -1;
    // Playing one line (btPre/btNext): the video stops at its end unless continueReading
    public boolean followLine;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * showPosition re-posts this every 200 ms, and releasePlayer removes it.
     */
    public final Runnable subtitleTick = new Runnable() {
        @Override
        public void run() {
            showPosition();
        }
    };

    // The settings (YSMJFiles Video* keys)
    public int textMode, onCompleteMode;
    public boolean originalSound, continueReading;

    /** A line to follow: score > 0 means the recording is scored against referenceText. */
    public static class RecordState {
        /**
         * parseScript sets 1 for a line with foreign text and 0 when that text is empty.
         */
        public int score;
        public String referenceText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "VideoMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a unit, nothing below is wired and the screen stays inactive.
        if (unitInfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        textMode = sp.getInt("VideoShowTextMode", 0);
        onCompleteMode = sp.getInt("OnCompleteMode", 0);
        originalSound = sp.getBoolean("VideoOriginalSound", true);
        continueReading = sp.getBoolean("VideoReadTextContinue", false);

        // Recordings are kept in a folder per book index under the app's files directory; if that
        // folder neither exists nor can be created, the fragment stops before binding any view.
        recordDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/video/");
        File dir = new File(recordDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }

        videoView = rootView.findViewById(R.id.video_view);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        englishText = rootView.findViewById(R.id.tvEnglish);
        chineseText = rootView.findViewById(R.id.tvChinese);
        recordLabel = rootView.findViewById(R.id.tvRecordText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        statusText = rootView.findViewById(R.id.tvPlayrecordText);
        audioIcon = rootView.findViewById(R.id.ivPlayrecord);
        scoreLayout = rootView.findViewById(R.id.score_ll);
        scoreText = rootView.findViewById(R.id.tvScore);
        recorderSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Level 1 is the idle record image; starting a recording switches it to 0.
        recordIcon.setImageLevel(1);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Skips the UI update when the completion arrives after releasePlayer.
                if (destroyed) return;
                recordState = 0;
                statusText.setText("播放录音");
                audioIcon.setImageLevel(1);
                // Restores the video sound that playLine muted while the recording played.
                setVideoVolume(1f);
            }
        });

        videoView.setupView();
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoPlayer = mp;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!destroyed) onVideoCompleted();
            }
        });
        videoView.setOnTouchListener(new VideoTouchListener(videoView));

        rootView.findViewById(R.id.rlRecord).setOnClickListener(new RecordClickListener());
        rootView.findViewById(R.id.rlPlayRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRecording();
            }
        });
        rootView.findViewById(R.id.btPre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first line, or before any line is shown, the button does nothing.
                if (currentLine > 0) playLine(currentLine - 1);
            }
        });
        rootView.findViewById(R.id.btNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on the last line.
                if (currentLine + 1 < lineTimes.size()) playLine(currentLine + 1);
            }
        });
        Button favoriteButton = rootView.findViewById(R.id.btFavorite);
        // In the favourites list the button takes the video out of it.
        favoriteButton.setText(unitInfo._id == -200 ? "取消收藏" : "收藏");
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFavorite();
            }
        });
        rootView.findViewById(R.id.btSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
        rootView.findViewById(R.id.btFullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until startVideo has chosen a path.
                if (videoPath == null) return;
                videoView.pause();
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", String.valueOf(video.get("VideoName")));
                intent.putExtra("url", videoPath);
                // Full screen starts at this position; onActivityResult then seeks back to the
                // position it returns.
                intent.putExtra("time", videoView.getCurrentPosition());
                startActivityForResult(intent, 11);
            }
        });

        // A unit with a single video comes here straight from the unit list, before its list is
        // loaded.
        if (unitInfo.m_videolist != null && unitInfo.m_videolist.size() > unitInfo.StudyingIndex) {
            startVideo();
        } else {
            // The focusable popup stays up until onAudioChunk receives list 80 and dismisses it.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Installs an empty list before the request, so the rows from onAudioChunk have
            // somewhere to go and its size check against StudyingIndex works.
            unitInfo.m_videolist = new ArrayList<HashMap<String, Object>>();
            new ApiRequestTask(activity).fetchVideoList(String.valueOf(80), String.valueOf(MainApp.currentBook.currentBookIndex), String.valueOf(unitInfo._id));
        }
    }

    @Override
    public void onAudioChunk(int messageID, String messageString, JSONArray messageJSONArray, String url, byte[] buffer) {
        // 80 answers the list request above; 106 and 116 match the funcid values that sendFavorite
        // sends.
        if (messageID == 80) {
            if (messageJSONArray != null) {
                for (int i = 0; i < messageJSONArray.length(); i++) {
                    JSONArray json = messageJSONArray.optJSONArray(i);
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    // Each row is read by column position; a missing value falls back to 0 or "".
                    row.put("VideoID", json.optInt(0, 0));
                    row.put("VideoName", json.optString(1, ""));
                    row.put("FileName", json.optString(2, ""));
                    row.put("FileURL", json.optString(3, ""));
                    row.put("MediaType", json.optInt(4, 0));
                    row.put("Script", json.optString(5, ""));
                    row.put("Part", json.optInt(6, 0));
                    row.put("SubName", json.optString(7, ""));
                    // The same licence as the section list.
                    row.put("UserType", MainApp.skipAd ? 102 : (MainApp.currentBook.isLoading ? 101 : (i < unitInfo.freecount ? 1 : 0)));
                    // onVideoCompleted treats a UserType of 0 or less as locked. For example, with
                    // freecount 2 and neither skipAd nor isLoading set, rows 0 and 1 get 1 and row
                    // 2 gets 0.
                    unitInfo.m_videolist.add(row);
                }
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            // If the list holds fewer rows than StudyingIndex needs, a toast replaces playback.
            if (unitInfo.m_videolist.size() > unitInfo.StudyingIndex) {
                startVideo();
            } else {
                Toast.makeText(getContext(), "没有视频。", Toast.LENGTH_LONG).show();
            }
        } else if (messageID == 106 || messageID == 116) {
            // The favourites list loads again when it is next shown.
            MainApp.currentBook.isVisible = true;
            Toast.makeText(getContext(), messageID == 106 ? "已加入收藏夹。" : "已从收藏夹删除。", Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the current video: the cached file, else through the video cache. */
    public void startVideo() {
        video = unitInfo.m_videolist.get(unitInfo.StudyingIndex);
        activity.setTitles(unitInfo.fullName, String.valueOf(video.get("VideoName")));
        parseScript(String.valueOf(video.get("Script")));

        String fileName = String.valueOf(video.get("FileName"));
        // Prefixing the book index keeps the same file name in two books apart: book 3 with
        // "a.mp4" gives videoCacheDir + "3_a.mp4".
        videoPath = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + fileName;
        File videoFile = new File(videoPath);
        // An empty file counts as not cached; playback then goes through the proxy URL, built from
        // FileURL with the file name appended.
        if (!(videoFile.exists() && videoFile.length() > 0)) {
            videoPath = MainApp.getProxy().getProxyUrl(video.get("FileURL") + "&filename=" + fileName);
        }
        videoView.showLoading(loadingBar, View.VISIBLE);
        videoView.setVideoPath(videoPath);
        videoView.start();
        // Shows the first line right away instead of waiting for the first tick.
        if (lineTimes.size() > 0) showLine(0);
        // Starts the polling loop, which showPosition keeps alive.
        handler.postDelayed(subtitleTick, 200);
    }

    public void parseScript(String script) {
        // Splits the script on CRLF and skips any line with fewer than four "##" parts, which
        // keeps the three lists aligned. "1000##3500##Hello.##…" gives times {1000, 3500}, and an
        // unparsable time becomes 0.
        for (String line : script.split("\r\n")) {
            String[] parts = line.split("##");
            if (parts.length < 4) continue;
            lineTimes.add(new int[]{CommonUtils.parseIntOrDefault(parts[0], 0), CommonUtils.parseIntOrDefault(parts[1], 0)});
            lineTexts.add(new String[]{parts[2], parts[3]});
            RecordState state = new RecordState();
            state.referenceText = parts[2];
            state.score = parts[2].length() > 0 ? 1 : 0;
            lineStates.add(state);
        }
    }

    /** The subtitle follows the video; a line played on its own stops at its end. */
    public void showPosition() {
        // Returning without re-posting ends the polling loop once the fragment is released.
        if (destroyed || videoView == null) return;
        int position = videoView.getCurrentPosition();
        // In line mode, reaching the line's end either moves to the next line (continueReading) or
        // pauses. With a line ending at 3500 ms, a tick at 3600 ms pauses the video.
        if (followLine && currentLine >= 0 && position >= lineTimes.get(currentLine)[1]) {
            if (continueReading && currentLine + 1 < lineTimes.size()) {
                showLine(currentLine + 1);
            } else {
                followLine = false;
                videoView.pause();
            }
        }
        if (!followLine) {
            // Outside line mode a linear search finds the line whose range holds the position
            // (start inclusive, end exclusive). In a gap between lines the previous line stays
            // shown, and showLine runs only on a change, so the recording file isn't checked five
            // times a second.
            for (int i = 0; i < lineTimes.size(); i++) {
                if (position >= lineTimes.get(i)[0] && position < lineTimes.get(i)[1]) {
                    if (i != currentLine) showLine(i);
                    break;
                }
            }
        }
        handler.postDelayed(subtitleTick, 200);
    }

    /** Makes line i current: its text by the text mode, and its recording if there is one. */
    public void showLine(int i) {
        currentLine = i;
        String[] texts = lineTexts.get(i);
        englishText.setText(texts[0]);
        chineseText.setText(texts[1]);
        // textMode: 0 both, 1 foreign only, 2 Chinese only
        englishText.setVisibility(textMode == 2 ? View.GONE : View.VISIBLE);
        chineseText.setVisibility(textMode == 1 ? View.GONE : View.VISIBLE);
        // Leaves the recording controls alone while something is recording, converting or playing,
        // so they keep their stop state.
        if (recordState == 0) {
            boolean recorded = AppUtils.fileExists(recordDir + recordName(i) + ".wav");
            statusText.setText(recorded ? "播放录音" : "无录音");
            audioIcon.setImageLevel(recorded ? 1 : 0);
            // Hides the previous line's score when the line changes.
            scoreLayout.setVisibility(View.INVISIBLE);
        }
    }

    /** Plays line i from its start; with the recording sound chosen, the learner's recording plays over the muted video. */
    public void playLine(int i) {
        // Ignored while a recording is made, converted or played.
        if (recordState != 0) return;
        showLine(i);
        // Line mode makes showPosition stop or advance at this line's end instead of following the
        // position freely.
        followLine = true;
        videoView.seekTo(lineTimes.get(i)[0]);
        videoView.start();
        String wav = recordDir + recordName(i) + ".wav";
        // With the original sound turned off and a recording present, the video plays muted under
        // the learner's recording. Otherwise the volume is restored, in case an earlier line muted
        // it.
        if (!originalSound && AppUtils.fileExists(wav)) {
            setVideoVolume(0f);
            playRecording();
        } else {
            setVideoVolume(1f);
        }
    }

    public void setVideoVolume(float volume) {
        if (videoPlayer == null) return;
        try {
            videoPlayer.setVolume(volume, volume);
        } catch (IllegalStateException e) {
            videoPlayer = null;
        }
    }

    public String recordName(int line) {
        return MainApp.settings.userId + "_" + video.get("VideoID") + "_" + line;
    }

    /** Resets the record button to its size (w x h px). */
    public void initRecorder(int w, int h) {
        // The icon's existing layout params are changed and set back, so the view is laid out
        // again at the new size.
        ViewGroup.LayoutParams params = recordIcon.getLayoutParams();
        params.width = w;
        params.height = h;
        recordIcon.setLayoutParams(params);
    }

    /** Plays the learner's recording of the current line, or stops it while it plays. */
    public void playRecording() {
        // A tap while a recording plays stops it and restores the video sound.
        if (recordState == 3) {
            mediaPlayer.stop();
            recordState = 0;
            statusText.setText("播放录音");
            audioIcon.setImageLevel(1);
            setVideoVolume(1f);
            return;
        }
        // Nothing starts during recording or conversion, or before any line exists.
        if (recordState != 0 || currentLine < 0) return;
        String wav = recordDir + recordName(currentLine) + ".wav";
        if (!AppUtils.fileExists(wav)) return;
        try {
            // Resetting first lets the one player be reused for each recording.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(wav);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // playLine may already have muted the video, so the sound comes back when the file
            // can't be played.
            setVideoVolume(1f);
            Toast.makeText(getContext(), "录音无法播放。", Toast.LENGTH_SHORT).show();
            return;
        }
        // The state changes only after prepare succeeds, so a failure leaves recordState at 0.
        recordState = 3;
        mediaPlayer.start();
        statusText.setText("点击停止");
        audioIcon.setImageLevel(0);
    }

    /** At the end: 1 plays again, 2 plays the next video of the list (the buy prompt if it is locked), 0 stops. */
    public void onVideoCompleted() {
        // Ends line mode, so the next tick follows the position freely again.
        followLine = false;
        if (onCompleteMode == 1) {
            videoView.seekTo(0);
            videoView.start();
        } else if (onCompleteMode == 2 && unitInfo.StudyingIndex + 1 < unitInfo.m_videolist.size()) {
            HashMap<String, Object> next = unitInfo.m_videolist.get(unitInfo.StudyingIndex + 1);
            // UserType is read through its string form and Double, so integer and decimal forms
            // both work. A locked next video shows the prompt and leaves StudyingIndex unchanged.
            if ((int) Double.parseDouble(String.valueOf(next.get("UserType"))) <= 0) {
                new BeforeMainDialog(activity).show();
                return;
            }
            // The index moves before navigating, so the new fragment's startVideo opens the next
            // video.
            unitInfo.StudyingIndex++;
            activity.navigateBackTopLevel();
            activity.navController.navigate(R.id.id_videomain, null, null);
        }
    }

    /** Adds the video to the favourites (106), or in the favourites list takes it out (116). */
    public void sendFavorite() {
        if (video == null) return;
        boolean remove = unitInfo._id == -200;
        ApiRequestTask requestTask = new ApiRequestTask(activity);
        HashMap<String, String> extraparams = AppUtils.createMap("funcid", String.valueOf(remove ? 116 : 106));
        AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, extraparams, "bookid", "videoid",
                String.valueOf((int) Double.parseDouble(String.valueOf(video.get("VideoID")))));
        requestTask.addSignedParams(extraparams);
        requestTask.requestType = 1;
        requestTask.url = remove ? "https://service.example/v3/userdata/delvideobook" : "https://service.example/v3/userdata/addvideobook";
        requestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
    }

    public void showSettings() {
        VideoSettingsDialog settings = new VideoSettingsDialog(activity, new SettingsResultListener(), textMode, originalSound,
                continueReading, onCompleteMode);
        // With no window, the dialog is not shown.
        if (settings.dialog.getWindow() != null) {
            settings.dialog.getWindow().setContentView(settings.view);
            // 88% of the screen width; the height wraps the content.
            settings.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            settings.dialog.setCancelable(false);
            settings.dialog.show();
        }
    }

    public class SettingsResultListener implements VideoSettingsDialog.VideoSettingsListener {
        @Override
        public void onSettingsResult(int buttonId, int textMode, boolean originalSound, boolean continueReading, int completeMode) {
            // Cancel (0) keeps the settings.
            if (buttonId != 1) return;
            videoMain.this.textMode = textMode;
            videoMain.this.originalSound = originalSound;
            videoMain.this.continueReading = continueReading;
            videoMain.this.onCompleteMode = completeMode;
            // Redraws the current line so a new text mode shows at once; originalSound takes
            // effect at the next playLine.
            if (currentLine >= 0) showLine(currentLine);
        }
    }

    /** Records the current line, stopping after length/12+2 seconds or on a second tap. */
    public class RecordClickListener implements View.OnClickListener {
        public final videoMain outer = videoMain.this;

        @Override
        public void onClick(View v) {
            // A second tap during recording cancels the time limit and calls onFinish directly, so
            // the recorder stops now through the same path the timer would take.
            if (recordState == 1 && countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer.onFinish();
                return;
            }
            if (recordState != 0 || currentLine < 0) return;
            // Set before the permission request, so taps while the prompt is open return at the
            // check above and can't start a second recording.
            recordState = 1;
            activity.checkAndRequestPermissions(9, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(int requestCode, int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Recording pauses the video and leaves line mode.
                        videoView.pause();
                        followLine = false;
                        final RecordState state = lineStates.get(currentLine);
                        // Marks this line as the one whose score RecordListener may show.
                        recordCallback = state;
                        final String uploadName = recordName(currentLine);
                        final String base = recordDir + uploadName;
                        recordIcon.setImageLevel(0);
                        recordLabel.setText("点击停止");
                        scoreLayout.setVisibility(View.INVISIBLE);
                        // The recorder is a shared instance, prepared with this line's file base
                        // path and its upload name.
                        recorder = AudioEvents.Holder.INSTANCE;
                        recorder.prepare(base, new RecordVideoTask(RecordClickListener.this, base, state, uploadName));
                        recorder.start(null);
                        // The limit grows with the reference text, one second per 12 characters
                        // plus 2 s: a 30-character line gives 30/12 = 2, plus 2, so 4 s.
                        countdownTimer = new CountDownTimer((state.referenceText.length() / 12 + 2) * 1000L, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // The recorder is cleared after stopping, so a later call finds
                                // nothing to stop.
                                if (recorder != null) {
                                    recorder.stop();
                                    recorder = null;
                                }
                            }
                        };
                        countdownTimer.start();
                    } else {
                        // A denial resets the state so the record button works again.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    /** Shows the score of a recorded line, or the server's message when scoring failed. */
    public class RecordListener implements AudioScoreRequest.ScoreCallback {
        public final RecordState state;

        public RecordListener(RecordState state) {
            this.state = state;
        }

        @Override
        public void onScore(int status, String score, int fluency, String message) {
            // Ignores scores that arrive after releasePlayer, or that belong to a recording other
            // than the latest.
            if (destroyed || state != recordCallback) return;
            scoreLayout.setVisibility(View.VISIBLE);
            // A non-zero status shows the server's message in place of a score.
            if (status != 0) {
                scoreText.setText(message);
                return;
            }
            // The score text is parsed as a number only to pick the comment shown after it.
            scoreText.setText(score + "分 " + CommonUtils.getScoreComment(Double.parseDouble(score)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Full screen hands back its position as the result code.
        if (requestCode == 11 && videoView != null) {
            // resultCode carries the position in ms that FilmPlayOnActivity.finish sets.
            videoView.seekTo(resultCode);
        }
    }

    @Override
    public void pauseVideo() {
        // videoView is null when onViewCreated stopped before binding the views.
        if (videoView != null) videoView.pause();
    }

    @Override
    public void releasePlayer() {
        // The completion, score and tick callbacks all check this flag, so late callbacks leave
        // the views alone.
        destroyed = true;
        handler.removeCallbacks(subtitleTick);
        if (countdownTimer != null) {
            // Cancelling the limit first keeps onFinish from stopping a recorder that is being
            // released below.
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoView != null) videoView.stopPlayback();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
