/*
 * Reacts to the end of a recording merge by driving the shared state of the outer textbook player
 * through owner.outer. It restores the displayed text and progress, converts the merged PCM into a
 * WAV, and then either sends that WAV for scoring or settles the record and replay buttons.
 * Finally it loads the WAV into the media player and starts the progress timer. The destroyed flag
 * is checked at entry and again inside each posted runnable, since those run later on the UI
 * thread.
 */
package app.textbook.audio;

import android.view.View;

import app.util.CommonUtils;
import app.book.model.WordEntry;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.textbook.TextbookMain;

import java.io.File;
import java.io.IOException;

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
        if (owner.outer.destroyed) return;
        // recordState goes to 2 here, may drop to 0 below, and is set to 3 by the last UI
        // runnable.
        owner.outer.recordState = 2;
        owner.outer.recordFinished = false;
        owner.outer.recordStopped = false;
        owner.outer.hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.outer.destroyed) return;
                owner.outer.displayText.setText(owner.outer.originalText.getText());
                owner.outer.progressBar.setProgress(owner.outer.progress);
            }
        });

        // Convert the recorded PCM to WAV, then either score it or offer it for playback
        String pcmPath = AppUtils.appendTwoStrings(new StringBuilder(), basePath, "_out.pcm");
        String wavPath = basePath + ".wav";
        CommonUtils.convertPcmToWav(pcmPath, wavPath, true);
        // With no WAV, nothing below runs: no scoring, and recording and the player stay as they
        // were.
        if (!AppUtils.fileExists(wavPath)) return;

        if (owner.outer.scoringEnabled) {
            WordEntry word = owner.outer.wordList.get(owner.outer.wordIndex);
            new AudioScoreRequest(word.word, fileName, wavPath, owner.outer.currentItem._id, "pcm", owner.outer.new ScoreCallback());
        } else {
            owner.outer.recordFinished = true;
            // recordStopped was cleared above, so this branch runs only if other code set it in
            // between.
            if (owner.outer.recordStopped) {
                owner.outer.recordButton.setImageLevel(1);
                // Example: recordDir /r/, user 7 and sentence 3 give /r/7_3.wav; replay shows
                // level 1 only for a non-empty regular file there.
                String bookPath = AppUtils.appendIntAndString(
                    new StringBuilder().append(owner.outer.recordDir).append(MainApp.settings.userId).append("_"),
                    owner.outer.sentenceNumber, ".wav");
                File file = new File(bookPath);
                if (file.exists() && file.isFile() && file.length() > 0L) {
                    owner.outer.replayButton.setImageLevel(1);
                } else {
                    owner.outer.replayButton.setImageLevel(0);
                }
                owner.outer.recordState = 0;
            }
        }

        owner.outer.hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.outer.destroyed) return;
                owner.outer.recording = false;
                owner.outer.recordState = 3;
                if (owner.outer.scoringEnabled) {
                    owner.outer.scorePanel.setVisibility(View.VISIBLE);
                    owner.outer.scoreText.setText("");
                }
                if (owner.outer.mediaPlayer.isPlaying()) {
                    owner.outer.mediaPlayer.pause();
                    owner.outer.playButton.setImageResource(R.drawable.ic_bottom_play);
                }
                // reset returns the player to idle so a new data source can be set.
                owner.outer.mediaPlayer.reset();

                try {
                    owner.outer.playingPath = wavPath;
                    owner.outer.mediaPlayer.setDataSource(owner.outer.playingPath);
                    owner.outer.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a load failure the playback-finished handling runs and no timer starts.
                    owner.outer.onPlayFinished();
                    return;
                }

                long duration = owner.outer.getPlayDuration(0.0, 0.0);
                owner.outer.startProgressTimer(duration);
                owner.outer.activePlayButton = owner.outer.replayButton;
                owner.outer.activePlayButton.setImageLevel(0);
            }
        });
    }
}
