/*
 * Lets a learner follow one sentence pattern of the current unit by watching its video and
 * recording themselves reading the sentence. The video plays from a cached file when one of
 * nonzero length exists, otherwise from the app's proxy URL. onViewCreated reads the display
 * settings from the YSMJFiles preferences, builds the line to follow, finds the views and wires
 * the handlers: FollowHost records, PlayClickListener replays the wav, SettingsClickListener
 * changes the settings and ScoreHandler shows a score. All of them share recordState, which
 * decides what a click may start, and closed, which onPause sets and onResume clears so that late
 * callbacks do nothing.
 */
package com.nordetor.mjgzyytbx.pattern;

import app.book.model.WordRecord;
import app.core.ui.record.FollowRecordAction;
import app.dialog.VideoSettingsDialog;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Follow a pattern: its video (cached file, else through the video cache), then the learner reads
 * the sentence aloud; the recording is scored and played back (FollowRecordAction).
 */
public class patternFollow extends PhoneticFragment {
    /**
     * Read once, when the fragment is constructed, so a later change of MainApp's current unit
     * does not reach this screen.
     */
    public final BookInfo.UnitInfo lesson = MainApp.currentBook.currentUnit;
    public WordRecord currentPattern;
    /**
     * onViewCreated adds exactly one record, so index 0 is the only valid selection.
     */
    public final ArrayList<FollowRecord> items = new ArrayList<>();
    public FollowRecord currentItem;
    /**
     * Part of recordName, so it picks which wav file belongs to the current line.
     */
    public int currentPosition;
    // recordState: 0 idle, 1 recording, 2 converting, 3 playing the recording
    public int recordState;
    /**
     * True between onPause and onResume; the completion and score callbacks check it and return
     * early.
     */
    public boolean closed;

    public VideoView videoView;
    public TextView sentenceText, meaningText, recordText, playText, scoreText;
    public ImageView recordIcon, playIcon;
    public View scoreLayout;
    public MediaPlayer mediaPlayer;
    public AudioEvents recorder;
    public CountDownTimer countdownTimer;
    /**
     * Ends with "/pattern/", so recordName can be appended directly to form a file path.
     */
    public String recordDir;

    // The settings of VideoSettingsDialog's pattern variant (YSMJFiles Pattern* keys)
    public int textMode, completeMode;
    public boolean originalSound, continueReading;

    /** One line to follow: its text is the scoring reference; scoreType > 0 asks for a score. */
    public static class FollowRecord {
        public int scoreType;
        public String referenceText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PatternFollow";
        return inflater.inflate(R.layout.fragment_patternfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // StudyingIndex must be a valid index into m_patternlist, or get throws.
        currentPattern = lesson.m_patternlist.get(lesson.StudyingIndex);
        activity.setTitles(lesson.unitname, currentPattern.word);

        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        textMode = sp.getInt("PatternShowTextMode", 0);
        completeMode = sp.getInt("PatternCompleteMode", 0);
        originalSound = sp.getBoolean("PatternOriginalSound", true);
        continueReading = sp.getBoolean("PatternReadTextContinue", false);

        recordDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/pattern/");
        File dir = new File(recordDir);
        // If the directory cannot be made, setup stops here: no views are found, no video starts
        // and no click handler is set, so videoView stays null.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }

        // The pattern's word is both the text shown and the reference for scoring; scoreType 1
        // asks for a score.
        FollowRecord record = new FollowRecord();
        record.scoreType = 1;
        record.referenceText = currentPattern.word;
        items.add(record);

        videoView = rootView.findViewById(R.id.video_view);
        sentenceText = rootView.findViewById(R.id.tvWorden);
        meaningText = rootView.findViewById(R.id.tvWordcn);
        recordText = rootView.findViewById(R.id.tvRecordText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        playText = rootView.findViewById(R.id.tvPlayrecordText);
        playIcon = rootView.findViewById(R.id.ivPlayrecord);
        scoreLayout = rootView.findViewById(R.id.score_ll);
        scoreText = rootView.findViewById(R.id.tvScore);

        // The player must exist before PlayClickListener can be clicked, since that handler calls
        // it without a null check.
        createPlayer();

        // Needs items filled and the text views and playIcon found above.
        updateSelection(0, 0);
        showTextMode();

        // For example, book index 2 and videoName "p1.mp4" give the videoCacheDir path plus
        // "2_p1.mp4".
        String videoPath = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + currentPattern.videoName;
        File videoFile = new File(videoPath);
        // A file that is missing or empty falls back to the proxied URL, with the file name passed
        // as a query parameter.
        if (!(videoFile.exists() && videoFile.length() > 0)) {
            videoPath = MainApp.getProxy().getProxyUrl(currentPattern.videoUrl + "&filename=" + currentPattern.videoName);
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // completeMode 1 restarts the video at its end; any other mode leaves it stopped,
                // and nothing restarts while closed.
                if (!closed && completeMode == 1) videoView.start();
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.start();

        rootView.findViewById(R.id.rlRecord).setOnClickListener(new FollowHost());
        rootView.findViewById(R.id.rlPlayRecord).setOnClickListener(new PlayClickListener());
        rootView.findViewById(R.id.ivSettings).setOnClickListener(new SettingsClickListener());
        rootView.findViewById(R.id.btNxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                // On the last pattern the button returns to the pattern list; otherwise it moves
                // StudyingIndex on and reopens the pattern screen for the next one.
                if (lesson.StudyingIndex == lesson.m_patternlist.size() - 1) {
                    activity.navController.navigate(R.id.id_patternlist, null, null);
                } else {
                    lesson.StudyingIndex++;
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set first so that callbacks fired during the releases below return without touching the
        // views.
        closed = true;
        // Cancelling the timer keeps its onFinish from later stopping a recorder that has already
        // been released here.
        if (countdownTimer != null) {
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
        // Null only when onViewCreated returned early.
        if (videoView != null) videoView.stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        closed = false;
        // On the first resume the player from onViewCreated still exists; after a pause it was
        // released and nulled, so a new one is made.
        if (mediaPlayer != null) return;
        createPlayer();
        // Playback of the recording ended with the pause, so the playing state returns to idle and
        // the play label and icon are restored.
        if (recordState == 3) {
            recordState = 0;
            playText.setText("播放录音");
            playIcon.setImageLevel(1);
        }
    }

    /** The player for the learner's recording; its end makes the recording playable again. */
    public void createPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Icon level 1 marks a recording as playable; level 0 is used while it plays or
                // when no wav exists.
                if (closed) return;
                recordState = 0;
                playText.setText("播放录音");
                playIcon.setImageLevel(1);
            }
        });
    }

    /** Makes the line at start current: its text is shown and it is the one recorded next. */
    public void updateSelection(int start, int end) {
        currentPosition = start;
        currentItem = items.get(start);
        sentenceText.setText(currentItem.referenceText);
        meaningText.setText(currentPattern.meaning);
        String base = recordDir + recordName();
        // Level 1 only when this line already has a recorded wav.
        playIcon.setImageLevel(AppUtils.fileExists(base + ".wav") ? 1 : 0);
    }

    /** textMode: 0 sentence and meaning, 1 sentence only, 2 meaning only. */
    public void showTextMode() {
        sentenceText.setVisibility(textMode == 2 ? View.GONE : View.VISIBLE);
        meaningText.setVisibility(textMode == 1 ? View.GONE : View.VISIBLE);
    }

    public String recordName() {
        // For example, userId 7, pattern id 12 and position 0 give "7_12_0", so the recording is
        // recordDir plus "7_12_0.wav".
        return MainApp.settings.userId + "_" + currentPattern.id + "_" + currentPosition;
    }

    /** The record click handler: records the current line, stopping after length/12+2 seconds. */
    public class FollowHost implements View.OnClickListener {
        public final patternFollow pattern = patternFollow.this;

        @Override
        public void onClick(View v) {
            // A second tap while recording stops early: the timer is cancelled and its onFinish is
            // called directly, which stops the recorder and drops it.
            if (recordState == 1 && recorder != null) {
                countdownTimer.cancel();
                countdownTimer.onFinish();
                return;
            }
            // State is set to recording before the permission request, so repeated taps while the
            // request is pending are ignored, as are taps while converting or playing.
            if (recordState != 0) return;
            recordState = 1;
            activity.checkAndRequestPermissions(9, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(int requestCode, int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The video is paused before recording starts.
                        videoView.pause();
                        final String uploadName = recordName();
                        final String base = recordDir + uploadName;
                        recordIcon.setImageLevel(0);
                        recordText.setText("点击停止");
                        scoreLayout.setVisibility(View.INVISIBLE);
                        recorder = AudioEvents.Holder.INSTANCE;
                        recorder.prepare(base, new FollowRecordAction(FollowHost.this, base, currentItem, uploadName));
                        recorder.start(null);
                        // The limit is the text length divided by 12 (integer division) plus 2, in
                        // seconds; 30 characters give 30/12 = 2, plus 2 = 4 s, and an empty text
                        // gives 2 s.
                        countdownTimer = new CountDownTimer((currentItem.referenceText.length() / 12 + 2) * 1000L, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // onFinish can be reached from the timer and from a tap that stops
                                // early; the null check makes a second call do nothing.
                                if (recorder != null) {
                                    recorder.stop();
                                    recorder = null;
                                }
                            }
                        };
                        countdownTimer.start();
                    } else {
                        // A denied permission returns the state to idle, so the record button
                        // works again.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    /** Plays the learner's recording of the current line, or stops it while it plays. */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // While the recording plays, a tap stops it and restores the idle label and icon.
            if (recordState == 3) {
                mediaPlayer.stop();
                recordState = 0;
                playText.setText("播放录音");
                playIcon.setImageLevel(1);
                return;
            }
            String wav = recordDir + recordName() + ".wav";
            // Only starts from idle and only when this line's wav exists.
            if (recordState != 0 || !AppUtils.fileExists(wav)) return;
            try {
                // reset returns a player that has played before to its idle state, which
                // setDataSource requires.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(wav);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On a failed load recordState stays 0 and the labels are unchanged.
                return;
            }
            recordState = 3;
            mediaPlayer.start();
            playText.setText("点击停止");
            playIcon.setImageLevel(0);
        }
    }

    public class SettingsClickListener implements View.OnClickListener, VideoSettingsDialog.VideoSettingsListener {
        @Override
        public void onClick(View v) {
            VideoSettingsDialog settings = new VideoSettingsDialog(activity, this, textMode, originalSound,
                    continueReading, completeMode);
            // Without a window the dialog is never shown.
            if (settings.dialog.getWindow() != null) {
                settings.dialog.getWindow().setContentView(settings.view);
                // The dialog takes 88% of the screen width, truncated; 1080 px gives 950.
                settings.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                settings.dialog.setCancelable(false);
                settings.dialog.show();
            }
        }

        @Override
        public void onSettingsResult(int buttonId, int textMode, boolean originalSound, boolean continueReading, int completeMode) {
            // Only button 1 applies the choices; any other button discards them. The values are
            // kept in these fields only and are not written back to the preferences here.
            if (buttonId != 1) return;
            patternFollow.this.textMode = textMode;
            patternFollow.this.originalSound = originalSound;
            patternFollow.this.continueReading = continueReading;
            patternFollow.this.completeMode = completeMode;
            showTextMode();
        }
    }

    /** The score of a recorded line: shown with its level's comment, or the server's message on failure. */
    public class ScoreHandler implements AudioScoreRequest.ScoreCallback {
        public final FollowRecord record;

        public ScoreHandler(FollowRecord record) {
            this.record = record;
        }

        @Override
        public void onScore(int status, String score, int fluency, String message) {
            // Scores that arrive after a pause, or for a record that is no longer current, are
            // dropped.
            if (closed || record != currentItem) return;
            if (status != 0) {
                scoreText.setText(message);
                return;
            }
            // Runs only on status 0, where score must be numeric; otherwise parseDouble throws
            // NumberFormatException.
            double value = Double.parseDouble(score);
            scoreText.setText(score + "分 " + CommonUtils.getScoreComment(value));
        }
    }
}
