/*
 * Callback that runs once recorded audio has been merged: it turns the raw PCM output into a WAV
 * file, submits that file for scoring with the word's English text, and plays the recording back.
 * All of its state lives on the exercise reached through the host listener. recordState moves to 2
 * where the callback runs and to 3 on the UI thread, and the answered and playbackFinished flags
 * are reset. UI and player work is posted to the activity's UI thread, and each stage first checks
 * that the activity is not finishing and the exercise is not paused.
 */
package app.module.common.exercise;

import android.view.View;

import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;
import app.util.CommonUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.exercise.exerType8;

import java.io.IOException;

public class SpeechScoreTask implements AudioEvents.Callback {
    public final exerType8.RecordClickListener host;
    public final String baseName;
    public final String sessionDir;

    public SpeechScoreTask(exerType8.RecordClickListener host,
                           String baseName, String dir) {
        this.host = host;
        this.baseName = baseName;
        this.sessionDir = dir;
    }

    // Converts the finished recording to WAV, sends it for scoring and plays it back.
    @Override
    public void onMergeFinished() {
        // With the screen closing or paused, nothing is converted, scored or played.
        if (!host.exercise.activity.isFinishing() &&
                !host.exercise.paused) {
            // For a baseName of "rec1", this reads rec1_out.pcm and writes rec1.wav beside it.
            String pcm = AppUtils.appendTwoStrings(new StringBuilder(), baseName, "_out.pcm");
            String wav = baseName + ".wav";

            CommonUtils.convertPcmToWav(pcm, wav, true);
            host.exercise.recordState = 2;
            host.exercise.answered = false;
            host.exercise.playbackFinished = false;

            // Scoring and playback start only if the conversion produced the WAV file; the flags
            // above are changed either way.
            if (AppUtils.fileExists(wav)) {
                new AudioScoreRequest(host.exercise.wordEnText
                        .getText().toString(), sessionDir, wav,
                        host.exercise.unitInfo._id, "pcm",
                        host.exercise.new ScoreResultListener());
                host.exercise.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the activity can finish or pause between posting
                        // this Runnable and its running.
                        if (!host.exercise.activity.isFinishing()
                                && !host.exercise.paused) {
                            host.exercise.scoreLayout
                                    .setVisibility(View.VISIBLE);
                            host.exercise.scoreProgressBar
                                    .setVisibility(View.VISIBLE);
                            host.exercise.commentText
                                    .setVisibility(View.INVISIBLE);
                            host.exercise.scoreText
                                    .setText("正在评分，请稍候...");
                            host.exercise.recordState = 3;
                            host.exercise.recordHintText
                                    .setText("正在播放您的录音。");

                            if (host.exercise.mediaPlayer.isPlaying()) {
                                host.exercise.mediaPlayer.stop();
                            }
                            // Stopping and resetting returns the player to its idle state, which
                            // setDataSource requires before a new file is loaded.
                            host.exercise.mediaPlayer.reset();
                            try {
                                host.exercise.mediaPlayer.setDataSource(wav);
                                host.exercise.mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The clicked view is set to the play-recording control before
                            // playback starts.
                            if (!host.exercise.mediaPlayer.isPlaying()) {
                                host.exercise.clickedViewId = R.id.tvPlayrecordText;
                                host.exercise.mediaPlayer.start();
                            }
                        }
                    }
                });
            }
        }
    }
}
