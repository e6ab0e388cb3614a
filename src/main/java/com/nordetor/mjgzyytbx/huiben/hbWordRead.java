/*
 * Runs one word-practice page for picture-book words: it shows the word at AppState.currentIndex,
 * plays its audio, records the learner under a countdown, plays the recording back and displays a
 * score with up to five shields. playState is the shared lock between these actions: the record
 * and playback listeners act only when it is 0, set it while busy, and the completion listener,
 * error paths, countdown end or permission denial set it back. One MediaPlayer serves both the
 * word audio and the recording playback, and pendingViewId tells its completion listener which
 * icon to restore. The prev and next buttons and the back icon leave the page through the
 * activity's navController.
 */
package com.nordetor.mjgzyytbx.huiben;

import app.book.model.BookSummary;
import app.state.AppState;
import app.phonetic.fragment.PhoneticFragment;
import app.ui.listener.PlayTask;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Word pronunciation page for picture-book words: plays the word audio, records the learner, plays
 * the recording back and shows the score. Navigation is by AppState.currentIndex into AppState.summaries.
 */
public class hbWordRead extends PhoneticFragment {
    /**
     * 0 means idle, 1 recording (including while the permission request is pending) and 3
     * mediaPlayer playing; the record and playback listeners return early unless it is 0, so their
     * actions cannot overlap.
     */
    public int playState=0;
    /**
     * Set true when mediaPlayer completes or fails to prepare; ScoreListener checks it before
     * putting the record controls back to their idle look.
     */
    public boolean playbackDone;
    /**
     * This shares the AppState.summaries list rather than holding its own copy.
     */
    public final ArrayList<BookSummary> wordList = AppState.summaries;
    /**
     * Read once in onViewCreated from the shared list; its title, meaning, phonetic, audio name
     * and URL, and id feed the labels, the word audio source and the recording file names.
     */
    public BookSummary wordItem;
    public LinearLayout scoreLayout;
    public ImageView playRecordIcon;
    public ImageView audioIcon;
    public ImageView recordIcon;
    public TextView recordText;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout shieldLayout;
    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;

    /**
     * Recording length in whole seconds, fixed per word in onViewCreated and reused by the
     * countdown and by every reset of the record prompt.
     */
    public int recordSeconds;
    public TextView scoreText;
    public TextView commentText;
    public TextView wordEnText;
    /**
     * Set once a score arrives; the completion listener then restores the record prompt text.
     */
    public boolean scoreShown;
    public MediaPlayer mediaPlayer;
    public AudioEvents recordPlayer;
    public String audioDir;
    /**
     * Holds the view id of whichever control started the current mediaPlayer run, so onCompletion
     * re-enables the matching icon.
     */
    public int pendingViewId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        text = "HBWordRead";
        return inflater.inflate(R.layout.fragment_hbwordread, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Stopping and releasing frees the player's native resources, and nulling it makes
        // onCompletion and both playback listeners return early on their null checks.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (recordPlayer != null) {
            recordPlayer.release();
            recordPlayer = null;
        }
        // Cancelling keeps onTick and onFinish from firing against this page after its view is
        // gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        activity.setTitles(AppState.bookTitle, "绘本单词");

        audioDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookIndex, "/audio/");
        File audioDirFile = new File(audioDir);
        // If the audio folder cannot be created the method returns here, before mediaPlayer exists
        // and before any text or listener is set, so the page shows only its layout defaults.
        if (!audioDirFile.exists()) {
            if (!audioDirFile.mkdirs()) {
                return;
            }
        }

        // An index outside the list, such as one left over from a longer book, falls back to the
        // first word.
        if (AppState.currentIndex >= wordList.size() || AppState.currentIndex < 0)
            AppState.currentIndex = 0;
        mediaPlayer = new MediaPlayer();

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = rootView.findViewById(R.id.tvWordcn);
        TextView phonetictv= rootView.findViewById(R.id.tvPhonetic);
        audioIcon = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout layoutPlayRecord = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout layoutRecord = rootView.findViewById(R.id.rlRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);

        wordItem = wordList.get(AppState.currentIndex);

        // One listener serves both buttons and tells them apart by comparing the clicked view with
        // prevButton and nextButton.
        NavClickListener listener = new NavClickListener();
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                activity.navController.navigate(R.id.id_huibenwordmain,null,null);
            }
        });

        int totalWordCount = wordList.size();
        tvTitle.setText(String.format(Locale.CHINESE, "单词读音（第%d/%d个）", AppState.currentIndex + 1, totalWordCount));
        // The first word has no previous word, so its prev button is hidden but still takes up
        // layout space.
        if (AppState.currentIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        nextButton.setText("继续");
        prevButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);

        wordEnText.setText(wordItem.title);
        // Meanings separated by "|" are turned into HTML line breaks, so each meaning shows on its
        // own line.
        wordCnText.setText(Html.fromHtml(wordItem.meaning.replace("|", "<br>")));
        phonetictv.setText(wordItem.phonetic);
        // Longer words get more time, one extra second per 12 characters: an 8-letter word gets 2
        // + 0 = 2 seconds, a 25-character phrase gets 2 + 2 = 4.
        recordSeconds = 2 + wordItem.title.length() / 12;
        final String countdownText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(countdownText);
        playState = 0;

        // The word audio icon is clickable at image level 1 only when the word has an audio name;
        // otherwise it is greyed at level 0 and disabled.
        if (!TextUtils.isEmpty(wordItem.audioName)) {
            audioIcon.setImageLevel(1);  //正常可触
            PlayAudioClickListener playAudioClickListener = new PlayAudioClickListener();
            audioIcon.setOnClickListener(playAudioClickListener);
            audioIcon.setEnabled(true);
        } else {
            audioIcon.setImageLevel(0);  //灰色 不可触
            audioIcon.setEnabled(false);
        }

        // The recording lives in audioDir under the user id, an underscore, the word id and
        // ".wav"; a non-empty file there makes the playback icon look active.
        final String recordAudioPath = AppUtils.appendIntAndString(new StringBuilder().append(audioDir).append(MainApp.settings.userId).append("_"), wordItem.id, ".wav");
        File recordAudio = new File(recordAudioPath);
        if (recordAudio.exists() && recordAudio.isFile() && recordAudio.length() > 0) {
            playRecordIcon.setImageLevel(1);  //激活状态
        } else {
            playRecordIcon.setImageLevel(0);  //灰色
        }
        // PlayRecordClickListener is attached to layoutPlayRecord and reads the path back through
        // v.getTag(), so the tag must be set on that layout.
        layoutPlayRecord.setTag(recordAudioPath);
        playRecordIcon.setTag(recordAudioPath);
        layoutPlayRecord.setOnClickListener(new PlayRecordClickListener());
        layoutRecord.setOnClickListener(new RecordClickListener());

        // Runs after either the word audio or the learner's recording finishes, returning the page
        // to idle.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {   //音频播放完毕，监听器
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion is handled the same way while paused, so playState and the player
                // are reset either way.
                if (mediaPlayer == null) return;
                // Reset puts the player back to its idle state so the next click can set a new
                // data source.
                mediaPlayer.reset();  //重置mediaplayer
                playState = 0;
                recordIcon.setImageResource(R.drawable.ic_record);
                if (pendingViewId == R.id.ivAudio0) {  //单词电子音
                    audioIcon.setImageLevel(1);  //正常可触发
                } else if (pendingViewId == R.id.rlPlayRecord) {  //点击“试听”，试听录音
                    updatePlayIcon(playRecordIcon);
                }
                playbackDone = true;
                if (scoreShown) {
                    recordText.setText(countdownText);  //恢复录音倒计时提示
                }
            }
        });

        // Score and shields stay hidden until ScoreListener reports a result.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Kept in a field so a new recording or onDestroyView can cancel the timer still running.
     */
    public RecordCountdown countdownTimer;
    public class RecordCountdown extends CountDownTimer {
        public final int totalSeconds;
        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // For example, 3000 ms gives totalSeconds 3, the upper bound for the seconds shown.
            totalSeconds = (int) (millisInFuture / 1000);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are ignored while the page is paused or after the recorder has been released.
            if (activity.isFinishing() || paused) return;
            if (recordPlayer == null) return;
            if (playState == 1) {  //录音中
                // Integer division truncates, so 1999 ms left shows as 1 second.
                int second = (int) (millisUntilFinished / 1000);
                if (second >= 0 && second <= totalSeconds) {
                    String recCountdownText = String.format(Locale.CHINESE, "%d秒后结束", second);
                    recordText.setText(recCountdownText);
                }
            }
        }
        @Override
        public void onFinish() {
            if (activity.isFinishing()) return;
            // Nulling recordPlayer makes the next record tap fetch AudioEvents.Holder.INSTANCE
            // again. It also makes onTick stop updating the text.
            if (recordPlayer != null) {
                try {
                    recordPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recordPlayer = null;
            }
            // PlayTask skips a merge that ends while paused, so the page goes back to idle here.
            if (paused) {
                playState = 0;
                recordIcon.setImageResource(R.drawable.ic_record);
                updatePlayIcon(playRecordIcon);
                recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
            }
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        public final hbWordRead outer = hbWordRead.this;

        @Override
        public void onClick(View view) {
            // Taps during recording or playback are ignored.
            if (playState != 0) {
                return;
            }
            // Set before asking for permission, so taps made while the dialog is open are ignored;
            // a denial sets it back to 0.
            playState = 1;

            activity.checkAndRequestPermissions(9, new RecordPermissionCallback(),android.Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] permissions) {
                // 9 matches the request code passed to checkAndRequestPermissions just above.
                if (requestCode == 9) {
                    if (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED) {
                        // The outer listener is handed to PlayTask along with the file name and
                        // id.
                        RecordClickListener listener = RecordClickListener.this;

                        playRecordIcon.setImageLevel(0);  //点击时，从“激活”状态，改为“失效”状态，灰色不可触
                        recordIcon.setImageResource(R.drawable.ic_record_u);

                        String numId = MainApp.settings.userId + "_" + wordItem.id;
                        final String recordName = AppUtils.appendTwoStrings(new StringBuilder(), audioDir, numId);
                        // A released recorder is replaced by the shared
                        // AudioEvents.Holder.INSTANCE rather than a new object.
                        if (recordPlayer == null) {
                            recordPlayer = AudioEvents.Holder.INSTANCE;
                        }
                        recordPlayer.prepare(recordName, new PlayTask(listener, recordName, numId));
                        // Any earlier countdown is cancelled so two timers never update the prompt
                        // at once.
                        if (countdownTimer != null) countdownTimer.cancel();
                        // Runs for recordSeconds with a tick every second; with 2 seconds that is
                        // 2000 ms.
                        countdownTimer = new RecordCountdown(recordSeconds * 1000, 1000);
                        countdownTimer.start();
                        recordPlayer.start(null);
                    } else {
                        playState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public class PlayAudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (playState != 0) {
                return;
            }
            // mediaPlayer is null after onDestroyView or when setup returned early.
            if (mediaPlayer == null) return;

            // pendingViewId is set before playback starts so onCompletion restores the word audio
            // icon.
            pendingViewId = R.id.ivAudio0;
            playState = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                mediaPlayer.reset();

                // A cached copy under videoCacheDir, named by book index and audio name, is used
                // when present and non-empty; otherwise the audio streams through the app's proxy
                // URL.
                String sourceUrl = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + wordItem.audioName;
                File audioFile = new File(sourceUrl);
                if (!audioFile.exists() || audioFile.length() <= 0) {
                    sourceUrl = MainApp.getProxy().getProxyUrl(wordItem.audioUrl + "&filename=" + wordItem.audioName);
                }
                mediaPlayer.setDataSource(sourceUrl);
                // prepare() blocks until the source is ready; an IOException from setDataSource or
                // prepare puts the page back to idle.
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordIcon.setImageResource(R.drawable.ic_record);
                audioIcon.setImageLevel(1);  //正常可触发
                playbackDone = true;
                playState = 0;
                final String recordCountdownText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordCountdownText);
                return;
            }
            // Right after reset and prepare the player is not playing, so this starts playback
            // with the word audio icon greyed.
            if (!mediaPlayer.isPlaying()) {
                audioIcon.setImageLevel(0);  //从“激活”状态，变成“失效”状态，灰色不可触
                updatePlayIcon(playRecordIcon);
                mediaPlayer.start();
            }
        }
    }

    public class PlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (playState != 0) {
                return;
            }
            // The tag holds the recording path set in onViewCreated; without it the click does
            // nothing.
            String recordPath = (String) v.getTag();
            if (recordPath == null) {
                return;
            }
            if (mediaPlayer == null) return;

            // Marks the recording as the source, so completion calls updatePlayIcon on the
            // playback icon.
            pendingViewId = R.id.rlPlayRecord;
            playState = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                mediaPlayer.reset();  //重置
                mediaPlayer.setDataSource(recordPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordIcon.setImageResource(R.drawable.ic_record);
                updatePlayIcon(playRecordIcon);
                playbackDone = true;
                playState = 0;
                final String recordCountdownText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordCountdownText);
                return;
            }
            if (!mediaPlayer.isPlaying()) {
                // The playback icon is greyed while the recording plays, and the word audio icon
                // is shown at its normal level 1.
                playRecordIcon.setImageLevel(0);  //失效，灰色不可触发
                audioIcon.setImageLevel(1);  //正常
                mediaPlayer.start();
            }
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Prev moves back one word, never below 0, and reloads the word main page.
            if (view == prevButton) {
                activity.playClick();
                if (AppState.currentIndex > 0) {
                    AppState.currentIndex -= 1;
                }
                activity.navController.navigate(R.id.id_huibenwordmain,null,null);
            } else if (view == nextButton) {
                activity.playClick();
                activity.navController.navigate(R.id.id_huibenwordwrite,null,null);
            }
        }
    }

    /**
     * Receives a score result and shows it unless the page is finishing or paused.
     */
    public class ScoreListener implements AudioScoreRequest.ScoreCallback {
        @Override
        public void onScore(int resourceId, String score, int star, String sentence) {
            if (activity.isFinishing() || paused) return;
            // resourceId 0 shows the shield row; any other value hides it but still shows the
            // score and comment.
            if (resourceId == 0) {  //打印分数、勋章和评语
                // Each shield is filled when star reaches its position: star 3 fills shields 1 to
                // 3 and leaves 4 and 5 empty, and star 0 leaves all five empty.
                if (star >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (star >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (star >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (star >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (star >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }

                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);  //勋章不显示
            }
            scoreLayout.setVisibility(View.VISIBLE);  //得分行显示
            // The score string is shown as given, without parsing.
            String scoreStr = String.format(Locale.CHINESE, "得分：%s", score);
            scoreText.setText(scoreStr);
            commentText.setText(sentence);

            scoreShown = true;
            // The record controls are reset here only once playback has finished; otherwise the
            // completion listener restores the prompt because scoreShown is now true.
            if (playbackDone) {  //更改“录音”状态显示
                String recordCountdownText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordCountdownText);
                recordIcon.setImageResource(R.drawable.ic_record);
                updatePlayIcon(playRecordIcon);
            }
        }
    }
}
