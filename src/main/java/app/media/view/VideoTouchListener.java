/*
 * Switches a CustomVideoView between playing and paused on each touch event it receives, whether
 * down, move or up.
 */
package app.media.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.nordetor.mjgzyytbx.mjview.CustomVideoView;

public class VideoTouchListener implements View.OnTouchListener {
    public final CustomVideoView videoView;

    public VideoTouchListener(CustomVideoView videoView) {
        this.videoView = videoView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
        
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
