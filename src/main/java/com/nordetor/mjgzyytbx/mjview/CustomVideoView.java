package com.nordetor.mjgzyytbx.mjview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * A VideoView that fills the box its user gives it (originalWidth x originalHeight) instead of
 * shrinking to the video's proportions, remembers the path it plays, and can show a loading bar
 * until the video is prepared.
 */
public class CustomVideoView extends VideoView {
    /**
     * The measured size in px. 0 or less (such as MATCH_PARENT taken from layout params) leaves
     * that side to the parent.
     */
    public int originalWidth;
    public int originalHeight;
    /**
     * The last path or URL given to setVideoPath.
     */
    public String videoPath;
    public ProgressBar loadingView;
    public MediaPlayer.OnPreparedListener myPreparedListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stops any playback and installs the view's own prepared listener, which hides the loading
     * bar and then calls myPreparedListener. A later setOnPreparedListener replaces it.
     */
    public void setupView() {
        stopPlayback();
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (myPreparedListener != null) {
                    myPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    /**
     * The bar gets the given visibility now (View.VISIBLE is 0) and is hidden once the video is
     * prepared.
     */
    public void showLoading(ProgressBar bar, int visibility) {
        loadingView = bar;
        bar.setVisibility(visibility);
    }

    public void setMyPreparedListener(MediaPlayer.OnPreparedListener listener) {
        myPreparedListener = listener;
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        super.setVideoPath(path);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = originalWidth > 0 ? originalWidth : getDefaultSize(0, widthMeasureSpec);
        int height = originalHeight > 0 ? originalHeight : getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
