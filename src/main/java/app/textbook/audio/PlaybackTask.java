package app.textbook.audio;

import android.view.View;

import Ou300788u3007.ou3007OO8Ou30078.OOo8u3007u3007.OOo8u3007u3007.CommonUtils;
import app.book.model.WordEntry;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.textbook.TextbookMain;

import java.io.File;
import java.io.IOException;

/**
 * Runs when recording ends. It converts the capture to WAV, then either sends it for scoring or
 * loads it for replay.
 */
public class PlaybackTask implements AudioEvents.Callback {

    public final TextbookMain.TextbookPlayer owner;
    public final String basePath;
    public final String fileName;

    public PlaybackTask(TextbookMain.TextbookPlayer owner, String basePath, String fileName) {
        this.owner = owner;
        this.basePath = basePath;
        this.fileName = fileName;
    }

    @Override
    public void onMergeFinished() {
        // The host may be destroyed at any time, so each UI runnable repeats this check before it
        // touches views.
        if (owner.this$0.destroyed) return;
        owner.this$0.recordState = 2;
        owner.this$0.recordFinished = false;
        owner.this$0.recordStopped = false;
        owner.this$0.hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.this$0.destroyed) return;
                owner.this$0.displayText.setText(owner.this$0.originalText.getText());
                owner.this$0.progressBar.setProgress(owner.this$0.progress);
            }
        });

        // Convert the recorded PCM to WAV, then either score it or offer it for playback
        String pcmPath = AppUtils.appendTwoStrings(new StringBuilder(), basePath, "_out.pcm");
        // For example, basePath "a/b" reads "a/b_out.pcm" and writes "a/b.wav".
        String wavPath = basePath + ".wav";
        CommonUtils.convertPcmToWav(pcmPath, wavPath, true);
        // If no WAV file was produced, the state stays at 2 and the UI reset below never runs.
        if (!AppUtils.fileExists(wavPath)) return;

        if (owner.this$0.scoringEnabled) {
            WordEntry word = owner.this$0.wordList.get(owner.this$0.wordIndex);
            // The scoring result is handled by ScoreCallback, not in this method.
            new AudioScoreRequest(word.text, fileName, wavPath, owner.this$0.currentItem._id, "pcm", owner.this$0.new ScoreCallback(null));
        } else {
            owner.this$0.recordFinished = true;
            if (owner.this$0.recordStopped) {
                owner.this$0.recordButton.setImageLevel(1);
                // The path is recordDir + userId + "_" + sentenceNumber + ".wav", e.g. userId 42
                // and sentence 3 give "42_3.wav".
                String bookPath = AppUtils.appendIntAndString(
                    new StringBuilder().append(owner.this$0.recordDir).append(MainApp.settings.userId).append("_"),
                    owner.this$0.sentenceNumber, ".wav");
                File file = new File(bookPath);
                // An empty file counts as missing.
                if (file.exists() && file.isFile() && file.length() > 0L) {
                    owner.this$0.replayButton.setImageLevel(1);
                } else {
                    owner.this$0.replayButton.setImageLevel(0);
                }
                owner.this$0.recordState = 0;
            }
        }

        owner.this$0.hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.this$0.destroyed) return;
                owner.this$0.recording = false;
                owner.this$0.recordState = 3;
                if (owner.this$0.scoringEnabled) {
                    owner.this$0.scorePanel.setVisibility(View.VISIBLE);
                    owner.this$0.scoreText.setText("");
                }
                if (owner.this$0.mediaPlayer.isPlaying()) {
                    owner.this$0.mediaPlayer.pause();
                    owner.this$0.playButton.setImageResource(R.drawable.ic_bottom_play);
                }
                // MediaPlayer accepts setDataSource only in the idle state, so it must be reset
                // first.
                owner.this$0.mediaPlayer.reset();

                try {
                    owner.this$0.playingPath = wavPath;
                    owner.this$0.mediaPlayer.setDataSource(owner.this$0.playingPath);
                    owner.this$0.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                long duration = owner.this$0.getPlayDuration(0.0, 0.0);
                owner.this$0.startProgressTimer(duration);
                owner.this$0.activePlayButton = owner.this$0.replayButton;
                owner.this$0.activePlayButton.setImageLevel(0);
            }
        });
    }
}
