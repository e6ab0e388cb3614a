/*
 * Plays one video full screen and reports where playback stopped. onCreate binds the views, reads
 * the title and start position from the intent, and wires the back, play/pause and seek-bar
 * controls before handing the URL to the video view with its prepared and completion listeners.
 * The main-thread handler does two jobs: on message 1 it refreshes the elapsed time and seek bar,
 * and it holds hideRunnable, which showControls re-posts 5 s ahead after each touch, button press
 * or seek. hideControls fades both bars out over 300 ms, and their listeners remove the bars when
 * the fade ends. finish passes the current position back as the result code and empties the
 * handler's queue.
 */
package com.nordetor.mjgzyytbx.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.video.player.ControlsHideListener;
import app.video.player.TitleHideListener;
import app.video.player.VideoCompletionListener;
import app.video.player.VideoPreparedListener;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.mjview.CustomVideoView;

import java.util.Locale;

/**
 * Plays a video full screen: extras "title", "url" (a local path or a video cache URL) and "time"
 * (the start position in ms). Its controls hide 5 s after the last touch; a touch shows them
 * again. It hands the position back as the result code.
 */
public class FilmPlayOnActivity extends AppCompatActivity {
    public View controlsLayout, titleLayout;
    public ImageView playButton;
    public TextView titleText, timeText, durationText;
    public SeekBar progressBar;
    public CustomVideoView videoView;
    public int startPosition;

    // Message 1: the progress tick (VideoPreparedListener sends it every second).
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // isFinishing keeps a tick that was queued before finish from touching the views. The
            // duration check matters because the duration stays 0 until the video is prepared, and
            // it is the divisor below.
            if (msg.what == 1 && !isFinishing() && videoView.getDuration() > 0) {
                int position = videoView.getCurrentPosition();
                timeText.setText(formatDuration(position));
                // The percentage is computed in long so that 100 × position cannot overflow int on
                // long videos; for example, 30000 ms of 120000 ms gives 25.
                progressBar.setProgress((int) (100L * position / videoView.getDuration()));
            }
        }
    };

    /**
     * showControls removes this before posting it again, so at most one hide is pending and the 5
     * s count restarts from the last interaction.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /** Hides its view when the hiding animation ends; the subclasses hide the controls and the title. */
    public static class HideAnimationListener implements Animation.AnimationListener {
        public final View view;

        public HideAnimationListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so hideControls's visibility check sees the bars as
            // hidden and they take no layout space.
            if (view != null) view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmplay);
        controlsLayout = findViewById(R.id.llControls);
        titleLayout = findViewById(R.id.llTitle);
        playButton = findViewById(R.id.ivPlay);
        titleText = findViewById(R.id.tvTitle);
        timeText = findViewById(R.id.tvTime);
        durationText = findViewById(R.id.tvDuration);
        progressBar = findViewById(R.id.sbProgress);
        videoView = findViewById(R.id.video_view);

        titleText.setText(getIntent().getStringExtra("title"));
        // Defaults to 0 when the caller passed no "time" extra.
        startPosition = getIntent().getIntExtra("time", 0);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    // While paused the button shows the play image; while playing it shows the
                    // pause image.
                    playButton.setImageResource(R.drawable.video_btn_down);
                } else {
                    videoView.start();
                    playButton.setImageResource(R.drawable.ic_pause_primary);
                }
                // Any press of the button restarts the 5 s hide countdown.
                showControls();
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the handler's setProgress calls (fromUser false) don't
                // loop back into seekTo. Progress is a percentage: 50 on a 200000 ms video seeks
                // to 100000 ms, computed in long to avoid overflow.
                if (fromUser) videoView.seekTo((int) ((long) videoView.getDuration() * progress / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancelling the pending hide keeps the controls visible for the whole drag;
                // onStopTrackingTouch then restarts the countdown.
                handler.removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showControls();
            }
        });
        videoView.setOnPreparedListener(new VideoPreparedListener(this));
        videoView.setOnCompletionListener(new VideoCompletionListener(this));
        videoView.setVideoPath(getIntent().getStringExtra("url"));
        // The button starts in its playing state.
        playButton.setImageResource(R.drawable.ic_pause_primary);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts, so one gesture restarts the countdown once rather than on every
        // move event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) showControls();
        return super.onTouchEvent(event);
    }

    /** Shows the controls and the title, and hides them again 5 s later. */
    public void showControls() {
        controlsLayout.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 5000L);
    }

    public void hideControls() {
        // Skips the fade when the bars are already hidden, so a repeated hideRunnable doesn't
        // animate invisible views.
        if (controlsLayout.getVisibility() != View.VISIBLE) return;
        AlphaAnimation controlsOut = new AlphaAnimation(1f, 0f);
        controlsOut.setDuration(300);
        controlsOut.setAnimationListener(new ControlsHideListener(this));
        controlsLayout.startAnimation(controlsOut);
        AlphaAnimation titleOut = new AlphaAnimation(1f, 0f);
        titleOut.setDuration(300);
        titleOut.setAnimationListener(new TitleHideListener(this));
        titleLayout.startAnimation(titleOut);
    }

    /** "mm:ss", e.g. 75000 ms gives "01:15". */
    public String formatDuration(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void finish() {
        // The caller resumes at this position.
        setResult(videoView.getCurrentPosition());
        // The null token removes every pending callback and message, so neither the hide nor a
        // progress tick runs after the activity closes.
        handler.removeCallbacksAndMessages(null);
        super.finish();
    }
}
