/*
 * Plays its frames once and polls a Handler to notice when the last frame is showing, and then
 * finishAnimation tells the listener and stops. start posts the first check after frameDuration
 * ms. Each check that is not yet on the last frame sets frameDuration to 100, so later checks
 * repeat every 100 ms. setFrameDuration only sets the delay before that first check. The Handler
 * binds to the Looper of the thread that builds the drawable, so that thread needs one.
 */
package app.media;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public class FrameAnimationDrawable extends AnimationDrawable {
    /**
     * Delay before the first frame check. It stays 0 until set, so the first check runs right
     * after start.
     */
    public int frameDuration;
    public final AnimationListener listener;
    public final Handler handler;
    public final Runnable frameTicker;

    // Notifies the listener and stops playback, then cancels the pending frame check.
    public static void finishAnimation(FrameAnimationDrawable dr) {
        AnimationListener listener = dr.listener;
        if(listener != null) {
            listener.onFinished();
            // Playback is stopped only when a listener exists, but the pending check is always
            // removed.
            dr.stop();
        }
        dr.handler.removeCallbacks(dr.frameTicker);
    }

    public FrameAnimationDrawable(AnimationListener listener) {
        super();
        this.listener = listener;
        setOneShot(true);
        handler = new Handler();
        frameTicker = new Runnable() {
            @Override
            public void run() {
                // Compares the drawable now shown with the last frame by reference.
                if(getFrame(getNumberOfFrames() - 1)!= getCurrent()) {
                    frameDuration = 100;
                    handler.postDelayed(frameTicker, frameDuration);
                }
                else {
                    finishAnimation(FrameAnimationDrawable.this);
                }
            }
        };
    }

    @Override
    public void start() {
        super.start();
        handler.postDelayed(frameTicker, frameDuration);

        if(listener != null)
            listener.onStarted();
    }

    @Override
    public void stop() {
        super.stop();
    }

    public void setFrameDuration(int duration) {
        if(0<duration)
            frameDuration = duration;
        else {
            // A duration of zero or less sums every frame, so frames of 100, 150 and 200 ms give
            // 450, about one full pass.
            frameDuration = 0;
            for(int i=0; i<getNumberOfFrames(); i++) {
                frameDuration += getDuration(i);
            }
        }
    }

    public interface AnimationListener {
        void onStarted();
        void onFinished();
    }
}
