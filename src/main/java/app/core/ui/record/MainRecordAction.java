package app.core.ui.record;

import Ou300788u3007.ou3007OO8Ou30078.OOo8u3007u3007.OOo8u3007u3007.CommonUtils;
import app.util.AppUtils;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.pattern.patternMain;

import java.io.IOException;

/**
 * Runs when a main-pattern recording ends. It converts to WAV, always requests a score, then plays
 * the recording back.
 */
public class MainRecordAction implements AudioEvents.Callback {

    public final com.nordetor.mjgzyytbx.pattern.RecordClickListener owner;
    public final String baseName;
    public final String wavPath;

    public MainRecordAction(com.nordetor.mjgzyytbx.pattern.RecordClickListener owner, String baseName, String wavPath) {
        this.owner = owner;
        this.baseName = baseName;
        this.wavPath = wavPath;
    }

    @Override
    public void onMergeFinished() {
        if (owner.pattern.activity.isFinishing()) return;
        if (owner.pattern.closed) return;
        String pcmFile = AppUtils.appendTwoStrings(new StringBuilder(), baseName, "_out.pcm");
        final String wavFile = baseName + ".wav";
        CommonUtils.convertPcmToWav(pcmFile, wavFile, true);
        // The state and flags are cleared before the WAV check, so they are reset even when
        // conversion yields no file.
        owner.pattern.recordState = 2;
        owner.pattern.recording = false;
        owner.pattern.evaluating = false;
        if (!AppUtils.fileExists(wavFile)) return;
        new AudioScoreRequest(owner.pattern.currentPattern.content, wavPath, wavFile, 0, "pcm",
                owner.pattern.new ScoreCallback(null));
        owner.pattern.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Both exit checks are repeated because the activity may finish or the pattern
                // close before this runs.
                if (owner.pattern.activity.isFinishing()) return;
                patternMain p = owner.pattern;
                if (p.closed) return;
                p.recordState = 3;
                p.statusText.setText("正在播放您的录音。");
                // Any current playback is stopped and the player reset to idle, so the new WAV can
                // be set as its source.
                if (owner.pattern.mediaPlayer.isPlaying()) {
                    owner.pattern.mediaPlayer.stop();
                }
                owner.pattern.mediaPlayer.reset();
                try {
                    owner.pattern.mediaPlayer.setDataSource(wavFile);
                    owner.pattern.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!owner.pattern.mediaPlayer.isPlaying()) {
                    owner.pattern.lastClickedId = R.id.rlPlayRecord;
                    owner.pattern.mediaPlayer.start();
                }
            }
        });
    }
}
