/*
 * Moves an AutoSwitchImageView to its next image when an animation it listens to ends, then fades
 * the new image in over 830 ms. After the fade it posts the view's SwitchRunnable again 5500 ms
 * later. The next index is random, the following one, or a wrap back to the first.
 */
package app.media.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.nordetor.mjgzyytbx.mjview.AutoSwitchImageView;

import java.util.Random;

public class ImageSwitchListener implements Animation.AnimationListener {
    public final AutoSwitchImageView view;
    public final AutoSwitchImageView.SwitchRunnable callback;

    public ImageSwitchListener(AutoSwitchImageView view, AutoSwitchImageView.SwitchRunnable callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (this.view.randomOrder) {
            // In random mode the same index can be picked again.
            this.view.currentIndex = new Random().nextInt(this.view.imageResIds.length);
        } else if (this.view.currentIndex != this.view.imageResIds.length - 1 || !this.view.loop) {
            // Without loop the last image stays.
            this.view.currentIndex = Math.min(this.view.currentIndex + 1, this.view.imageResIds.length - 1);
        } else {
            // This branch is reached only at the last index with loop enabled. For example, with
            // three images, index 2 wraps to 0.
            this.view.currentIndex = 0;
        }
        this.view.setImageResource(this.view.imageResIds[this.view.currentIndex]);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(830);
        alphaAnimation.setFillAfter(true);
        this.view.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next switch is scheduled only after the fade-in ends, so the 5500 ms delay
                // counts from a fully visible image.
                view.postDelayed(callback, 5500);
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {} 
}
