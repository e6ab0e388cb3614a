/*
 * Finishes a follow-along recording once the merged PCM output is ready. It converts that output
 * to WAV, plays it back through the pattern's media player and, for scored items, sends it for
 * scoring. recordState becomes 2 when the callback arrives and 3 when playback begins. It falls
 * back to 0 when no WAV exists or the player cannot be prepared. UI changes are posted to the
 * activity's UI thread, while the conversion runs on whichever thread calls onMergeFinished.
 */
package app.core.ui.record;

import android.view.View;

import app.util.CommonUtils;
import app.util.AppUtils;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;

import com.nordetor.mjgzyytbx.pattern.patternFollow;

import java.io.IOException;

public class FollowRecordAction implements AudioEvents.Callback {

    public final patternFollow.FollowHost owner;
    public final String baseName;
    public final patternFollow.FollowRecord info;
    public final String recordName;

    public FollowRecordAction(patternFollow.FollowHost owner, String baseName, patternFollow.FollowRecord info, String recordName) {
        this.owner = owner;
        this.baseName = baseName;
        this.info = info;
        this.recordName = recordName;
    }

    @Override
    public void onMergeFinished() {
        patternFollow follow = owner.pattern;
        // Once the pattern is closed, the callback makes no state, UI or file changes.
        if (follow.closed) return;
        follow.recordState = 2;
        follow.activity.runOnUiThread(new Runnable() {
            public void run() {
                patternFollow p = owner.pattern;
                int n = p.currentPosition;
                p.updateSelection(n, n);
                // The record control goes back to its idle label and icon level 1 because
                // recording has ended.
                owner.pattern.recordText.setText("点击录音");
                owner.pattern.recordIcon.setImageLevel(1);
            }
        });
        String pcmFile = AppUtils.appendTwoStrings(new StringBuilder(), baseName, "_out.pcm");
        final String wavFile = baseName + ".wav";
        CommonUtils.convertPcmToWav(pcmFile, wavFile, true);
        // If conversion left no WAV file, playback and scoring are both skipped and the play
        // control shows the no-recording label.
        if (!AppUtils.fileExists(wavFile)) {
            follow.recordState = 0;
            follow.activity.runOnUiThread(new Runnable() {
                public void run() {
                    owner.pattern.playText.setText("无录音");
                    owner.pattern.playIcon.setImageLevel(0);
                }
            });
            return;
        }
        owner.pattern.activity.runOnUiThread(new Runnable() {
            public void run() {
                patternFollow p = owner.pattern;
                // Checked again because the pattern may close between posting this task and
                // running it.
                if (p.closed) return;
                p.recordState = 3;
                if (info.scoreType > 0) {
                    p.scoreLayout.setVisibility(View.VISIBLE);
                    owner.pattern.scoreText.setText("");
                }
                owner.pattern.mediaPlayer.reset();
                try {
                    owner.pattern.mediaPlayer.setDataSource(wavFile);
                    owner.pattern.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    p.recordState = 0;
                    owner.pattern.playText.setText("无录音");
                    owner.pattern.playIcon.setImageLevel(0);
                    return;
                }
                owner.pattern.mediaPlayer.start();
                owner.pattern.playText.setText("点击停止");
                owner.pattern.playIcon.setImageLevel(0);
            }
        });
        // Scoring runs only when scoreType is positive, and the score area is shown under the same
        // condition. The request goes after the post above, so its score lands after the area is
        // cleared.
        if (info.scoreType > 0) {
            new AudioScoreRequest(info.referenceText, recordName, wavFile,
                    owner.pattern.lesson._id, "pcm",
                    owner.pattern.new ScoreHandler(owner.pattern.currentItem));
        }
    }
}
