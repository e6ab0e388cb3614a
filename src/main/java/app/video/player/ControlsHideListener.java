/*
 * Hides the player's controls layout by setting it to GONE once the hide animation ends, so it no
 * longer takes layout space or receives touches.
 */
package app.video.player;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjgzyytbx.video.FilmPlayOnActivity;

public class ControlsHideListener extends FilmPlayOnActivity.HideAnimationListener {
   public final FilmPlayOnActivity activity;

   public ControlsHideListener(FilmPlayOnActivity activity) {
      super(null);
      this.activity = activity;
   }

   @Override
   public void onAnimationEnd(Animation animation) {
      this.activity.controlsLayout.setVisibility(View.GONE);
   }
}
