/*
 * Shows one sentence pattern from the current book unit and lets the learner hear it, record
 * themselves, hear the take and move on. onViewCreated fills the views, caches or downloads the
 * pattern's audio, image and video, and builds one MediaPlayer that plays both the reference audio
 * and the learner's recording. The click listeners, the countdown timer and the score callback
 * share recordState, lastClickedId, recordFinished and scoreReceived to decide which icons and
 * prompt text to restore. onPause releases the player, recorder and timer, and onResume rebuilds
 * the player from the saved completion listener. PrevNextClickListener moves StudyingIndex and
 * renavigates, which rebuilds this page for another pattern.
 */
package com.nordetor.mjgzyytbx.pattern;

import app.book.model.WordRecord;
import app.media.ApiRequestTask;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.media.BitmapLoadTask;
import app.media.FileDownloadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.core.ui.record.MainRecordAction;
import app.util.AppUtils;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class patternMain extends PhoneticFragment {
    /**
     * Read once when the fragment is built. StudyingIndex on this shared unit picks the pattern,
     * and the prev/next buttons change it.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public WordRecord currentPattern;

    public String cacheDir;

    public TextView recordText;
    public ImageView audioIcon, wordImage, recordIcon, playRecordIcon;
    public TextView scoreText, commentText;
    public MediaPlayer player;
    public MediaPlayer.OnCompletionListener playerDone;
    public AudioEvents recorder;
    public RecordCountdownTimer countdownTimer;

    /**
     * View id that last started playback. The completion and error paths read it to decide whether
     * the reference-audio icon or the recording icon goes back to its idle look.
     */
    public int lastClickedId;
    // recordState: 0 idle, 1 recording, 3 playing
    public int countdownSeconds, recordState;
    /**
     * Each of the two paths sets its own flag. It restores the ready prompt only if the other flag
     * is already set: recordFinished is set when playback completes, scoreReceived when a score
     * arrives.
     */
    public boolean recordFinished, scoreReceived;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PatternMain";
        return inflater.inflate(R.layout.fragment_patternmain, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before releasing, so code that checks the shared flag can skip a page that is no
        // longer active.
        destroyed = true;
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            // Nulling the player makes PlayClickListener and the completion listener skip their
            // work until onResume or onViewCreated supplies a new one.
            player = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (countdownTimer != null) {
            // Cancelling stops onTick from writing to the prompt and onFinish from stopping a
            // recorder after the page has left the screen.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        destroyed = false;
        // onPause released the player; a page resumed with its view gets a new one, and what the
        // pause cut off, a take or a playback, ends as a finished playback does.
        if (player == null && playerDone != null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(playerDone);
            playerDone.onCompletion(player);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Navigation changes StudyingIndex and then navigates back to this destination, so each
        // visit rebuilds the page for the pattern at the current index.
        currentPattern = unitInfo.m_patternlist.get(unitInfo.StudyingIndex);
        activity.setTitles(unitInfo.unitname, currentPattern.word);

        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
        // Stores a "you studied pattern <word>" line under a key made of "ItemStudied" plus the
        // activity's mode.
        editor.putString(AppUtils.startBuilder("ItemStudied").append(activity.mode)
                        .toString(), AppUtils.startBuilder("您学习了句型 ").append(currentPattern. word).toString())
                .apply();

        {

            // Per-book pattern cache folder. The audio, image and learner recordings for this page
            // all live under it.
            cacheDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                    MainApp.currentBook.currentBookIndex, "/pattern/");
            File dir = new File(cacheDir);
            // If the folder cannot be created, the method returns before any view is filled, any
            // listener is set or the player is built. playerDone then stays null, so onResume
            // creates no player either.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }

        }

        TextView tvWord = rootView.findViewById(R.id.tvWorden);
        TextView tvMean = rootView.findViewById(R.id.tvWordcn);
        audioIcon = rootView.findViewById(R.id.ivAudio0);
        wordImage = rootView.findViewById(R.id.ivWord);
        TextView tvNotes = rootView.findViewById(R.id.tvnotes);
        final RelativeLayout recordPanel, playRecordPanel;
        recordPanel = rootView.findViewById(R.id.rlRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordPanel = rootView.findViewById(R.id.rlPlayRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        final Button btPre, btNxt;
        btPre = rootView.findViewById(R.id.btPre);
        btNxt = rootView.findViewById(R.id.btNxt);

        // Recording length grows with the sentence, by integer division. A 30-character pattern
        // gives 30/12 + 2 = 4 seconds, and anything under 12 characters gives 2.
        countdownSeconds = currentPattern.word.length() / 12 + 2;

        final String readyRecordText = String.format(Locale.CHINESE,  "点击录音，%d秒后自动结束", countdownSeconds);
        recordText.setText(readyRecordText);
        recordState = 0;

        player = new MediaPlayer();
        // Kept in playerDone so onResume can attach the same listener to a fresh player and run it
        // once to return the page to idle.
        player.setOnCompletionListener(playerDone = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (paused)
                    return;
                if (player != null) {
                    // reset puts the player back in its idle state, which setDataSource needs
                    // before the next clip can be loaded.
                    player.reset();
                    recordState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);

                    int id = lastClickedId;
                    if (id == R.id.ivAudio0) {
                        audioIcon.setImageResource(R.drawable.ic_playdd);
                    } else if (id == R.id.ivPlayrecord || id == R.id.rlPlayRecord || id == R.id.tvPlayrecordText) {
                        updatePlayIcon(playRecordIcon);
                    }
                    // Set after any playback ends, whether it was the reference audio or the
                    // learner's take.
                    recordFinished = true;
                    if (scoreReceived)
                        recordText.setText(readyRecordText);
                }
            }
        });

        tvWord.setText(currentPattern.word);
        tvMean.setText(currentPattern.meaning);

        final PlayClickListener playClickListener = new PlayClickListener();
        // With audio, a non-empty cached file is played at once. Otherwise the tag holds the
        // remote URL until the download lands, so a tap before then passes the URL to
        // MediaPlayer.setDataSource.
        if (!TextUtils.isEmpty(currentPattern.audioName)) {
            audioIcon.setImageResource(R.drawable.ic_playdd);
            audioIcon.setOnClickListener(playClickListener);
            audioIcon.setEnabled(true);

            final String audioPath = cacheDir + currentPattern.audioName;
            File file = new File(audioPath);
            // A zero-length file counts as missing, so an empty leftover is downloaded again.
            if (file.exists() && file.length() > 0) {
                audioIcon.setTag(audioPath);
                playClickListener.onClick(audioIcon);
            } else {
                audioIcon.setTag(currentPattern.audioUrl);
                //后台任务下载语音
                FileDownloadTask audioDlFinish =new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                    @Override
                    public void onDownloadProgress(Integer... values) {
                    }

                    @Override
                    public void onDownloadFinished(String param) {
                        // Reacts only when the finished download is this page's audio path; it
                        // then swaps the tag to the local file and autoplays it.
                        if (param.equals(audioPath)) {
                            audioIcon.setTag(audioPath);
                            playClickListener.onClick(audioIcon);
                        }
                    }
                });
                // Arguments are the source URL and then the destination path, the same order used
                // by the image and video tasks below.
                audioDlFinish.executeOnExecutor(ApiRequestTask.cachedExecutor,
                        new String[]{currentPattern.audioUrl, audioPath});
            }
        } else {
            audioIcon.setImageResource(R.drawable.ic_playdd_u);
            audioIcon.setEnabled(false);
        }

        //返回图片是否存在
        String picturePath = cacheDir + currentPattern.imageName;
        File file = new File(picturePath);
        // A cached image is decoded on the calling thread. Otherwise BitmapLoadTask gets the URL
        // and cache path and hands back the bitmap through the callback.
        if (file.exists() && file.length() > 0) {
            wordImage.setImageBitmap(BitmapFactory.decodeFile(picturePath));
        } else {
            //BitmapLoadTask,后台加载图片
            BitmapLoadTask downloadPic = new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            }, true);

            downloadPic.executeOnExecutor(ApiRequestTask.cachedExecutor,
                    new String[]{currentPattern.imageUrl, picturePath});
        }
        // 句型视频存在,若视频不存在则下载视频
        if (!TextUtils.isEmpty(currentPattern.videoName)) {
            // Videos go in the app-wide video cache, prefixed with the book index and an
            // underscore so equal file names from different books stay apart. They are only
            // fetched here, with an empty callback.
            String videoPath = MainApp.videoCacheDir +
                    MainApp.currentBook.currentBookIndex + "_" + currentPattern.videoName;
            File videoFile = new File(videoPath);
            if (!(videoFile.exists() && videoFile.length() > 0)) {
                // Creates the cache folder before the download writes into it.
                videoFile.getParentFile().mkdirs();
                FileDownloadTask downloadVideo = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                    @Override
                    public void onDownloadProgress(Integer... values) {

                    }

                    @Override
                    public void onDownloadFinished(String param) {
                    }
                });
                downloadVideo.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[]{currentPattern.videoUrl, videoPath});
            }
        }

        //讲解备注
        if (TextUtils.isEmpty(currentPattern.note)) {
            tvNotes.setVisibility(View.GONE);
        } else {
            tvNotes.setVisibility(View.VISIBLE);
            // Notes can hold HTML markup, so they are rendered through Html.fromHtml instead of
            // set as plain text.
            tvNotes.setText(Html.fromHtml(currentPattern.note));
        }

        // Path of the learner's recording for this pattern, built from the cache folder, the user
        // id, an underscore, the pattern id and a .wav suffix. Image level 1 marks that a
        // non-empty take exists.
        final String wavePath = AppUtils.appendIntAndString(
                new StringBuilder().append(cacheDir).append(MainApp.settings.userId).append("_"),
                currentPattern.id, ".wav");
        file = new File(wavePath);
        if (file.exists() && file.isFile() && file.length() > 0)
            playRecordIcon.setImageLevel(1);
        else
            playRecordIcon.setImageLevel(0);

        // PlayClickListener reads the file to play from the clicked view's tag, so the panel
        // carries the recording path.
        playRecordPanel.setTag(wavePath);
        playRecordIcon.setTag(wavePath);
        playRecordPanel.setOnClickListener(playClickListener);
        recordPanel.setOnClickListener(new RecordClickListener());

        // Tapping the picture replays the reference audio by passing audioIcon, so that icon's tag
        // and id drive playback and the spin animation.
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickListener.onClick(audioIcon);
            }
        });

        if (unitInfo.StudyingIndex == 0) {
            // INVISIBLE keeps the button's space in the layout, so the next button does not shift
            // on the first pattern.
            btPre.setVisibility(View.INVISIBLE);
        } else {
            btPre.setVisibility(View.VISIBLE);
        }

        String btnText = "";
        // Label chosen on the same conditions PrevNextClickListener uses to decide where the next
        // button goes.
        if (TextUtils.isEmpty(currentPattern.videoName) || TextUtils.isEmpty(currentPattern.videoUrl)) {
            if (unitInfo.StudyingIndex == unitInfo.m_patternlist.size() - 1) {
                btnText = "";
            } else {
                btnText = "";
            }
        } else {
            btnText = "";
        }
        btNxt.setText(btnText);

        final PrevNextClickListener prevNextClickListener = new PrevNextClickListener();
        btPre.setOnClickListener(prevNextClickListener);
        btNxt.setOnClickListener(prevNextClickListener);
    }

    /**
     * Shared by the audio icon, the recording panel and the picture. It plays the path in the
     * clicked view's tag through the single player.
     */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignored while recording (state 1) or playing (state 3). Only the completion listener
            // or the error path returns the state to 0.
            if (player == null || recordState != 0)
                return;

            String path = (String) v.getTag();
            if (path == null)
                return;

            // Marked as playing before preparing, so a second tap during setup is turned away by
            // the check above.
            recordState = 3;
            if (player.isPlaying()) {
                player.stop();
                int id = lastClickedId;
                if (id == R.id.ivAudio0) {
                    audioIcon.setImageResource(R.drawable.ic_playdd);
                } else if (id == R.id.ivPlayrecord || id == R.id.rlPlayRecord || id == R.id.tvPlayrecordText) {
                    updatePlayIcon(playRecordIcon);
                }
            }
            try {
                // reset, setDataSource and a synchronous prepare, in that order, reload the one
                // shared player for the new file.
                player.reset();
                player.setDataSource(path);
                player.prepare();
            } catch (IOException ex) {
                // On a load failure, the icons, flags, state and prompt return to idle, as they do
                // after a completed playback.
                recordIcon.setImageResource(R.drawable.ic_record);

                int id = lastClickedId;
                if (id == R.id.ivAudio0) {
                    audioIcon.setImageResource(R.drawable.ic_playdd);
                } else if (id == R.id.ivPlayrecord || id == R.id.rlPlayRecord || id == R.id.tvPlayrecordText) {
                    updatePlayIcon(playRecordIcon);
                }
                recordFinished = true;
                recordState = 0;

                final String readyRecordText = String.format(Locale.CHINESE,  "点击录音，%d秒后自动结束", countdownSeconds);
                recordText.setText(readyRecordText);
            }

            // Stored after loading, so the completion listener restores the icon that matches this
            // playback.
            lastClickedId = v.getId();
            final int id = lastClickedId;
            if (id == R.id.ivAudio0) {
                //播放句型
                wordImage.setCameraDistance(60000);
                ObjectAnimator animator = ObjectAnimator.ofFloat(wordImage, "rotationY",
                        0.0f, 360f);
                //给对象属性添加动画
                animator.setDuration(2000);
                animator.start();

                audioIcon.setImageResource(R.drawable.ic_pausedd);
                updatePlayIcon(playRecordIcon);
            } else if (id == R.id.ivPlayrecord || id == R.id.rlPlayRecord || id == R.id.tvPlayrecordText) {
                //播放录音
                playRecordIcon.setImageLevel(0);
                audioIcon.setImageResource(R.drawable.ic_playdd);
            }
            player.start();
        }
    }

    /**
     * State moves to 1 before the permission request, so taps while the system dialog is open are
     * ignored. A denial puts it back to 0.
     */
    public class RecordClickListener implements View.OnClickListener {
        /**
         * Exposes the enclosing fragment through this listener object.
         */
        public final patternMain pattern = patternMain.this;

        @Override
        public void onClick(View v) {
            if (recordState != 0)
                return;
            recordState = 1;
            // Request code 9 is the one the callback below switches on.
            activity.checkAndRequestPermissions(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                switch (requestCode) {
                    case 9:
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            playRecordIcon.setImageLevel(0);
                            recordIcon.setImageResource(R.drawable.ic_record_u);

                            // Recording base name is the user id, an underscore and the pattern
                            // id. It is placed in the pattern cache folder and also passed to
                            // MainRecordAction.
                            final String fileie = MainApp.settings.userId + "_" + currentPattern.id;
                            final String recordPath = AppUtils.appendTwoStrings(new StringBuilder(), cacheDir, fileie);
                            // onPause and the timer's onFinish null the recorder, so each new take
                            // fetches the holder's instance again.
                            if (recorder == null)
                                recorder = AudioEvents.Holder.INSTANCE;
                            recorder.prepare(recordPath,
                                    new MainRecordAction(RecordClickListener.this, recordPath, fileie));
                            // Any earlier countdown is cancelled, so two timers cannot both stop
                            // the recorder.
                            if (countdownTimer != null) countdownTimer.cancel();
                            // Runs for countdownSeconds with one tick per second. For example, 4
                            // seconds gives 4000 ms and ticks about once a second.
                            countdownTimer = new RecordCountdownTimer(countdownSeconds * 1000, 1000);
                            countdownTimer.start();
                            // The recorder starts only after it is prepared with the path and
                            // result action and after the countdown is running.
                            recorder.start(null);
                        } else {
                            recordState = 0;
                            Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    }

    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds in the countdown; 4000 ms gives 4.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks after the activity starts finishing, while paused, or once the recorder is
            // gone leave the prompt alone.
            if (activity.isFinishing() || paused || recorder == null)
                return;

            if (recordState == 1) {
                // Integer division truncates, so 3999 ms shows as 3.
                int seconds = (int) (millisUntilFinished / 1000);
                //checks if the remaining seconds are in range
                if (seconds < 0 || seconds > totalSeconds)
                    return;
                final String info = String.format(Locale.CHINESE, "", seconds);
                recordText.setText(info);
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || paused)
                return;
            if (recorder != null) {
                try {
                    // An IllegalStateException from stop is caught and logged, so a recorder in
                    // the wrong state does not crash the timer callback.
                    recorder.stop();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Shows the score text and comment for a take. It restores the record icon and ready prompt
     * only once playback has also set recordFinished.
     */
    public class ScoreResultCallback implements AudioScoreRequest.ScoreCallback {
        @Override
        public void onScore(int errorID, String text, int point, final String comment) {
            if (activity.isFinishing() || paused)
                return;

            final String readyScoreText = String.format(Locale.CHINESE, "", text);
            scoreText.setText(readyScoreText);
            commentText.setText(comment);

            scoreReceived = true;
            if (recordFinished) {
                final String readyRecordText = String.format(Locale.CHINESE,  "点击录音，%d秒后自动结束", countdownSeconds);
                recordText.setText(readyRecordText);
                recordIcon.setImageResource(R.drawable.ic_record);
                updatePlayIcon(playRecordIcon);
            }
        }
    }

    /**
     * Changes StudyingIndex on the shared unit and then navigates to a destination. Going back to
     * this destination rebuilds the page for the new index.
     */
    public class PrevNextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Going back is allowed only above index 0, which matches the hidden previous button
            // on the first pattern.
            if (v.getId() == R.id.btPre && unitInfo.StudyingIndex > 0) {
                activity.playClick();
                unitInfo.StudyingIndex--;
                activity.navController.navigate(R.id.id_patternmain, null, null);
            }
            if (v.getId() == R.id.btNxt) {
                activity.playClick();
                // Without a video, next moves to the following pattern, or to the pattern list
                // from the last one. With a video it opens the follow page and leaves
                // StudyingIndex unchanged.
                if (TextUtils.isEmpty(currentPattern.videoName) || TextUtils.isEmpty(currentPattern.videoUrl)) {
                    if (unitInfo.StudyingIndex == unitInfo.m_patternlist.size() - 1) {
                        activity.navController.navigate(R.id.id_patternlist, null, null);
                    } else {
                        unitInfo.StudyingIndex++;
                        activity.navController.navigate(R.id.id_patternmain, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_patternfollow, null, null);
                }
            }
        }
    }
}
