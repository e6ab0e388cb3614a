/*
 * Finishes a main-pattern recording. It converts the merged PCM output to WAV, clears the
 * pattern's record and score flags, and sends the WAV for scoring against the current pattern's
 * word. It then plays the recording back on the UI thread. Nothing runs once the activity is
 * finishing or the pattern is destroyed, and both conditions are checked again inside the posted
 * task.
 */
package app.core.ui.record;

import app.util.CommonUtils;
import app.util.AppUtils;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.pattern.patternMain;

import java.io.IOException;

public class MainRecordAction implements AudioEvents.Callback {

    public final com.nordetor.mjgzyytbx.pattern.patternMain.RecordClickListener owner;
    public final String baseName;
    public final String wavPath;

    public MainRecordAction(com.nordetor.mjgzyytbx.pattern.patternMain.RecordClickListener owner, String baseName, String wavPath) {
        this.owner = owner;
        this.baseName = baseName;
        this.wavPath = wavPath;
    }

    @Override
    public void onMergeFinished() {
        if (owner.pattern.activity.isFinishing()) return;
        if (owner.pattern.destroyed) return;
        String pcmFile = AppUtils.appendTwoStrings(new StringBuilder(), baseName, "_out.pcm");
        final String wavFile = baseName + ".wav";
        CommonUtils.convertPcmToWav(pcmFile, wavFile, true);
        // These flags are set before the file check, so a failed conversion still leaves
        // recordState at 2 with both flags cleared, and no scoring or playback follows.
        owner.pattern.recordState = 2;
        owner.pattern.recordFinished = false;
        owner.pattern.scoreReceived = false;
        if (!AppUtils.fileExists(wavFile)) return;
        // The score request is created before playback is posted, with wavPath as the recording
        // name.
        new AudioScoreRequest(owner.pattern.currentPattern.word, wavPath, wavFile, 0, "pcm",
                owner.pattern.new ScoreResultCallback());
        owner.pattern.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (owner.pattern.activity.isFinishing()) return;
                patternMain p = owner.pattern;
                if (p.destroyed) return;
                p.recordState = 3;
                p.recordText.setText("正在播放您的录音。");
                // Any clip still playing is stopped before reset, so the shared player can load
                // the new WAV.
                if (owner.pattern.player.isPlaying()) {
                    owner.pattern.player.stop();
                }
                owner.pattern.player.reset();
                try {
                    owner.pattern.player.setDataSource(wavFile);
                    owner.pattern.player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!owner.pattern.player.isPlaying()) {
                    owner.pattern.lastClickedId = R.id.rlPlayRecord;
                    owner.pattern.player.start();
                }
            }
        });
    }
}
