/*
 * Handles the end of a recording merge on the video screen. It converts the merged PCM file to a
 * WAV named from basePath and checks whether the WAV exists. If it does, the WAV may be sent for
 * scoring and is then played back. recordState goes to 2 at once, then to 3 once playback is set
 * up, or to 0 if no WAV exists. All view and player work is posted to the UI thread with
 * runOnUiThread.
 */
package app.video.player;

import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.view.View;

import com.nordetor.mjgzyytbx.video.videoMain;

import java.io.IOException;

public class RecordVideoTask implements AudioEvents.Callback {
   public final videoMain.RecordClickListener owner;
   public final String basePath;
   public final videoMain.RecordState state;
   public final String outputPath;

   public RecordVideoTask(videoMain.RecordClickListener owner, String basePath, videoMain.RecordState state, String outputPath) {
      this.owner = owner;
      this.basePath = basePath;
      this.state = state;
      this.outputPath = outputPath;
   }

   // Resets the recorder UI, converts the recording to WAV, optionally submits it for scoring and plays it back.
   @Override
   public void onMergeFinished() {
      // Set on the calling thread before the UI reset is posted, so recordState already reads 2
      // while the conversion below runs.
      this.owner.outer.recordState = 2;
      this.owner.outer.activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            videoMain main = RecordVideoTask.this.owner.outer;
            int size = RecordVideoTask.this.owner.outer.recorderSize;
            // Rebuilds the recorder, passing recorderSize as both arguments.
            main.initRecorder(size, size);
            RecordVideoTask.this.owner.outer.recordLabel.setText("点击录音");
            RecordVideoTask.this.owner.outer.recordIcon.setImageLevel(1);
         }
      });
      String pcmPath = AppUtils.appendTwoStrings(new StringBuilder(), this.basePath, "_out.pcm");
      // For a basePath of "/x/rec" the WAV path is "/x/rec.wav".
      final String wavPath = this.basePath + ".wav";
      CommonUtils.convertPcmToWav(pcmPath, wavPath, true);
      // The branch depends only on whether the WAV file exists; the conversion call's own outcome
      // is not checked.
      if (AppUtils.fileExists(wavPath)) {
         // Scoring is requested only for a positive score. The reference text, output path, WAV
         // path and unit id are passed, and results go to recordCallback through a RecordListener
         // of the outer videoMain.
         if (this.state.score > 0) {
            new AudioScoreRequest(this.state.referenceText, this.outputPath, wavPath, this.owner.outer.unitInfo._id, "pcm", this.owner.outer.new RecordListener(this.owner.outer.recordCallback));
         }

         this.owner.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               RecordVideoTask.this.owner.outer.recordState = 3;
               if (RecordVideoTask.this.state.score > 0) {
                  RecordVideoTask.this.owner.outer.scoreLayout.setVisibility(View.VISIBLE);
                  // Shows the score area and empties its text, so no earlier score stays on
                  // screen.
                  RecordVideoTask.this.owner.outer.scoreText.setText("");
               }

               // Reset returns the player to its idle state, which is required before a new data
               // source can be set.
               RecordVideoTask.this.owner.outer.mediaPlayer.reset();

               try {
                  RecordVideoTask.this.owner.outer.mediaPlayer.setDataSource(wavPath);
                  RecordVideoTask.this.owner.outer.mediaPlayer.prepare();
               } catch (IOException e) {
                  e.printStackTrace();
               }

               RecordVideoTask.this.owner.outer.mediaPlayer.start();
               RecordVideoTask.this.owner.outer.statusText.setText("点击停止");
               RecordVideoTask.this.owner.outer.audioIcon.setImageLevel(0);
            }
         });
      } else {
         // No WAV was produced, so the state returns to 0 and the status shows the no-recording
         // label instead of playing anything.
         this.owner.outer.recordState = 0;
         this.owner.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               RecordVideoTask.this.owner.outer.statusText.setText("无录音");
               RecordVideoTask.this.owner.outer.audioIcon.setImageLevel(0);
            }
         });
      }
   }
}
