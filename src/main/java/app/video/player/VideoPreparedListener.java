/*
 * Once the video is prepared, passes its dimensions to the video view, starts playback and resumes
 * from startPosition when it is nonzero. It then schedules hideRunnable after five seconds and
 * shows the formatted duration. Finally it starts a timer that sends message 1 to the activity's
 * handler every second.
 */
package app.video.player;

import android.media.MediaPlayer;

import com.nordetor.mjgzyytbx.video.FilmPlayOnActivity;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
   public final FilmPlayOnActivity activity;
   private Timer timer;

   public VideoPreparedListener(FilmPlayOnActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onPrepared(MediaPlayer player) {
      this.activity.videoView.setVideoWidth(player.getVideoWidth());
      this.activity.videoView.setVideoHeight(player.getVideoHeight());
      this.activity.videoView.start();
      // The seek happens after start, and only for a nonzero startPosition.
      if (this.activity.startPosition != 0) {
         this.activity.videoView.seekTo(this.activity.startPosition);
      }

      // Removing any pending hideRunnable first keeps only one hide scheduled, restarting the
      // five-second delay if onPrepared runs again.
      this.activity.handler.removeCallbacks(this.activity.hideRunnable);
      this.activity.handler.postDelayed(this.activity.hideRunnable, 5000L);
      this.activity.durationText.setText(this.activity.formatDuration(this.activity.videoView.getDuration()));
      // Posts a progress update to the handler every second until the activity finishes or is destroyed.
      if (this.timer != null) {
         // Cancelling the earlier timer keeps a repeated prepare from running two tick loops at
         // once.
         this.timer.cancel();
      }
      // The final local copy lets the task cancel its own timer, even after a later onPrepared has
      // replaced the field.
      final Timer timer = new Timer();
      this.timer = timer;
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            if (VideoPreparedListener.this.activity.isFinishing() || VideoPreparedListener.this.activity.isDestroyed()) {
               timer.cancel();
               return;
            }
            VideoPreparedListener.this.activity.handler.sendEmptyMessage(1);
         }
      }, 0L, 1000L);
   }
}
