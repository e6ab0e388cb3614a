/*
 * When video playback completes, resets the play button image, the time text and the progress bar
 * to their starting values, then closes the activity.
 */
package app.video.player;

import android.media.MediaPlayer;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.video.FilmPlayOnActivity;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
   public final FilmPlayOnActivity activity;

   public VideoCompletionListener(FilmPlayOnActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onCompletion(MediaPlayer player) {
      this.activity.playButton.setImageResource(R.drawable.video_btn_down);
      this.activity.timeText.setText("00:00");
      this.activity.progressBar.setProgress(0);
      // The activity finishes directly after the reset, so the reset views are only briefly
      // visible.
      this.activity.finish();
   }
}
