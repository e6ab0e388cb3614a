package com.nordetor.mjgzyytbx.mjview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import app.media.view.ImageSwitchListener;

/**
 * An image view that cycles through imageResIds: SwitchRunnable fades the current image out,
 * and app.media.view.ImageSwitchListener then shows the next one (in order, or at random when
 * randomOrder is set; loop wraps from the last back to the first), fades it in and schedules the
 * next switch.
 */
public class AutoSwitchImageView extends ImageView {
    public int[] imageResIds;
    public int currentIndex;
    public boolean randomOrder;
    public boolean loop;

    public AutoSwitchImageView(Context context) {
        super(context);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * One switch: the fade-out half. Post it to the view to start cycling.
     */
    public class SwitchRunnable implements Runnable {
        @Override
        public void run() {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(830);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new ImageSwitchListener(AutoSwitchImageView.this, this));
            startAnimation(alphaAnimation);
        }
    }
}
