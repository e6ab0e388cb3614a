/*
 * Shows the video at AppState.lastPath in a VideoView with a MediaController, behind a play image.
 * onViewCreated looks up the views and sets the video path at once. Tapping the play image hides
 * it and the hy_rl layout, then shows the video frame and a loading bar. It also installs a
 * prepared listener that hides the bar and starts playback. On completion, unless the inherited
 * paused flag is set, the controller is shown, the frame is hidden and the play image and layout
 * return, so another tap repeats the cycle.
 */
package com.nordetor.mjgzyytbx.phonetic;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import app.phonetic.fragment.PhoneticFragment;
import app.state.AppState;

import com.nordetor.mjgzyytbx.R;

public class PhoneticYulan extends PhoneticFragment {
    public ImageView playImage;
    public RelativeLayout hyLayout;
    public VideoView videoView;
    public MediaController mediaController;
    public FrameLayout videoFrame;
    public ProgressBar loadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        text ="PhoneticYulan";
        return inflater.inflate(R.layout.fragment_phoneticyulan,container,false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        activity.setTitles("国际音标","国际音标介绍");
        videoFrame=(FrameLayout)rootView.findViewById(R.id.flVideo);
        loadingBar=(ProgressBar)rootView.findViewById(R.id.pbLoading);
        videoView=(VideoView)rootView.findViewById(R.id.video_view);
        Button backbtn=(Button)rootView.findViewById(R.id.continue_bt);
        playImage=(ImageView)rootView.findViewById(R.id.play_iv);
        hyLayout=(RelativeLayout)rootView.findViewById(R.id.hy_rl);

        mediaController = new MediaController(activity);
        // Anchoring to the VideoView places the controller's bar over the video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // The path is set when the view is created, not on tap; playback starts only from the
        // prepared listener installed by the play image tap.
        videoView.setVideoPath(AppState.lastPath);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // While the inherited paused flag is set, completion is ignored, so the video
                // frame stays visible and the play image stays hidden.
                if(paused){
                    return;
                }
                mediaController.show();
                videoFrame.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                hyLayout.setVisibility(View.VISIBLE);
            }
        });
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_phonetichome,null,null);
            }
        });
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the play image and hy_rl layout for the video frame, and shows loadingBar
                // until onPrepared hides it.
                playImage.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                hyLayout.setVisibility(View.GONE);
                videoFrame.setVisibility(View.VISIBLE);
                // Each tap installs a new prepared listener in place of the last one; it is what
                // calls start, so playback waits for preparation to finish.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                        videoView.requestFocus();
                    }
                });
            }
        });
    }
}
