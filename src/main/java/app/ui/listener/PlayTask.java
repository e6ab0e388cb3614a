/*
 * Handles a finished word-reading recording for hbWordRead. It converts baseName_out.pcm to
 * baseName.wav, sends the WAV to be scored against the word's English text, then plays the
 * recording back on the UI thread through hbWordRead's shared MediaPlayer. playState becomes 2
 * before scoring and 3 when playback starts, and scoreShown and playbackDone are cleared before
 * each new result.
 */
package app.ui.listener;

import app.util.CommonUtils;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.huiben.hbWordRead;

import java.io.IOException;

public class PlayTask implements AudioEvents.Callback {
    public final hbWordRead.RecordClickListener clickListener;
    public final String baseName;
    public final String taskId;

    public PlayTask(hbWordRead.RecordClickListener clickListener, String baseName, String taskId) {
        this.clickListener = clickListener;
        this.baseName = baseName;
        this.taskId = taskId;
    }

    @Override
    public void onMergeFinished() {
        // Does nothing once the activity is finishing or the page is paused.
        if (!this.clickListener.outer.activity.isFinishing() && !this.clickListener.outer.paused) {
            // For baseName "rec1" the input is rec1_out.pcm and the output rec1.wav; the true flag
            // is passed on to convertPcmToWav unchanged.
            String mcaPath = this.baseName + "_out" + ".pcm";
            String wavName = this.baseName + ".wav";
            CommonUtils.convertPcmToWav(mcaPath, wavName, true);
            final hbWordRead outer = this.clickListener.outer;
            outer.playState = 2;
            this.clickListener.outer.scoreShown = false;
            this.clickListener.outer.playbackDone = false;
            // If no WAV file exists after conversion, neither scoring nor playback happens and
            // playState stays 2.
            if (AppUtils.fileExists(wavName)) {
                // The request object is not kept; its result arrives through a ScoreListener bound
                // to the same hbWordRead.
                new AudioScoreRequest(this.clickListener.outer.wordEnText.getText().toString(), this.taskId, wavName, 0, "pcm", this.clickListener.outer.new ScoreListener());
                // Runs later on the UI thread, so finishing and paused are checked again there.
                this.clickListener.outer.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!outer.activity.isFinishing()) {
                            hbWordRead read = outer;
                            if (!read.paused) {
                                read.playState = 3;
                                outer.recordText.setText("正在播放您的录音。");
                                // Any playback already in progress is stopped before reset, so the
                                // new data source is loaded into an idle player.
                                if (outer.mediaPlayer.isPlaying()) {
                                    outer.mediaPlayer.stop();
                                }
                                outer.mediaPlayer.reset();
                                // A failure in setDataSource or prepare is only printed, and the
                                // start check below still runs.
                                try {
                                    outer.mediaPlayer.setDataSource(wavName);
                                    outer.mediaPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (!outer.mediaPlayer.isPlaying()) {
                                    // pendingViewId is set only when this code actually starts
                                    // playback.
                                    outer.pendingViewId = R.id.rlPlayRecord;
                                    outer.mediaPlayer.start();
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
