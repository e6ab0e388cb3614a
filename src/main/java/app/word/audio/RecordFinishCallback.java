/*
 * Handles a finished recording merge on the word-reading screen, unless the activity is finishing
 * or paused. It converts the PCM output to a WAV next to recordPath and sets playState to 2. It
 * also clears scoreReady and recordDone. If the WAV exists, it sends it for scoring against the
 * English word text and posts playback to the UI thread, where playState becomes 3. The finishing
 * and paused checks are repeated inside the runnable, because either can change before it runs.
 */
package app.word.audio;

import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;
import app.util.CommonUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.word.WordRead;

import java.io.IOException;

public class RecordFinishCallback implements AudioEvents.Callback {
   public final WordRead.RecordClickListener owner;
   public final String recordPath;
   public final String outputPath;

   public RecordFinishCallback(WordRead.RecordClickListener owner, String recordPath, String outputPath) {
      this.owner = owner;
      this.recordPath = recordPath;
      this.outputPath = outputPath;
   }

   // Converts the recorded PCM to WAV, submits it for scoring and plays it back.
   @Override
   public void onMergeFinished() {
      // When the activity is finishing or paused, nothing is converted and no state fields are
      // touched.
      if (!this.owner.outer.activity.isFinishing() && !this.owner.outer.paused) {
         String pcmPath = AppUtils.appendTwoStrings(new StringBuilder(), this.recordPath, "_out.pcm");
         // For a recordPath of "/x/rec" the WAV path is "/x/rec.wav".
         String wavPath = this.recordPath + ".wav";
         CommonUtils.convertPcmToWav(pcmPath, wavPath, true);
         this.owner.outer.playState = 2;
         this.owner.outer.scoreReady = false;
         this.owner.outer.recordDone = false;
         // If the WAV is missing, playState stays 2, the flags stay cleared and no UI update is
         // posted.
         if (AppUtils.fileExists(wavPath)) {
            // The reference text is whatever wordEnText shows at this moment; results go to a new
            // ScoreResultListener of the outer WordRead.
            new AudioScoreRequest(this.owner.outer.wordEnText.getText().toString(), this.outputPath, wavPath, this.owner.outer.unitInfo._id, "pcm", this.owner.outer.new ScoreResultListener());
            this.owner.outer.activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (!RecordFinishCallback.this.owner.outer.activity.isFinishing()) {
                     if (!RecordFinishCallback.this.owner.outer.paused) {
                        RecordFinishCallback.this.owner.outer.playState = 3;
                        RecordFinishCallback.this.owner.outer.recordText.setText("正在播放您的录音。");
                        // Stopping before reset ends any playback already under way, such as a
                        // word audio clip.
                        if (RecordFinishCallback.this.owner.outer.mediaPlayer.isPlaying()) {
                           RecordFinishCallback.this.owner.outer.mediaPlayer.stop();
                        }

                        RecordFinishCallback.this.owner.outer.mediaPlayer.reset();

                        try {
                           RecordFinishCallback.this.owner.outer.mediaPlayer.setDataSource(wavPath);
                           RecordFinishCallback.this.owner.outer.mediaPlayer.prepare();
                        } catch (IOException e) {
                           e.printStackTrace();
                        }

                        // Start is called only when the player is not already playing.
                        // lastClickedId is set to the play-recording view's id just before
                        // starting.
                        if (!RecordFinishCallback.this.owner.outer.mediaPlayer.isPlaying()) {
                           RecordFinishCallback.this.owner.outer.lastClickedId = R.id.tvPlayrecordText;
                           RecordFinishCallback.this.owner.outer.mediaPlayer.start();
                        }
                     }
                  }
               }
            });
         }
      }
   }
   
}
