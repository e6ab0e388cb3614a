/*
 * Base fragment for phonetic pages. It hands view creation to createView, registers itself as the
 * host MainActivity's state, and tracks a paused flag. It also offers empty hooks for video,
 * player release, pay buttons, back press and audio chunks. The lifecycle order is fixed: pause
 * sets paused before pauseVideo, resume clears it before resumeVideo, and view teardown calls
 * releasePlayer.
 */
package app.phonetic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.nordetor.mjgzyytbx.main.MainActivity;

import java.io.File;

import org.json.JSONArray;

public class PhoneticFragment
  extends Fragment
{

    public PopupWindow popupWindow;
    public boolean paused;
    public String text;
    public MainActivity activity;
	public PhoneticFragment() {
		// Required empty public constructor
       }

public View rootView;
    public boolean lifecycleCalled;
    public boolean destroyed;
    /** goBuy's pay views are set up (set by its dismissWaiting/refreshPayButtons). */
    public boolean viewsReady;

    public void dismissWaiting() {
    }

    public void refreshPayButtons() {
    }

    public boolean backPressed;

    /** Called by MainActivity when back is pressed on this page. */
    public void onBackPressed() {
    }

    /** Pages build their view here; onCreateView hands on to it. */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If createView returns null, the fragment has no view.
        return createView(inflater, container, savedInstanceState);
    }

    public void resumeVideo() {
    }

    public void pauseVideo() {
    }

    public void releasePlayer() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePlayer();
    }

    public void startIntentSafely(Intent intent) {
        try {
            // Any exception from startActivity, such as no matching activity, is printed instead
            // of crashing the page.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  @Override
  public void onPause() {
       super.onPause();
       paused = true;
       pauseVideo();
    }

    @Override
    public void onResume() {
       super.onResume();
       paused = false;
       resumeVideo();
   }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host that is not a MainActivity makes this cast throw; a detached fragment gets null
        // and registers nothing.
        activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.state = this;
         }
      }
@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = getView();
        // Register this page with the activity
        MainActivity activity = this.activity;
        if (activity != null) {
            // Registered again here and the back-press count restarted, so the activity counts
            // back presses from zero for this page.
            activity.state = PhoneticFragment.this;
            activity.backPressCount = 0;
            activity.updateBackMenuTitle();
       }
   }

   public void onAudioChunk(int i, String data, JSONArray audioUrls, String name, byte[] audioData){
   
   }

   public void updatePlayIcon(ImageView icon) {
       if (icon == null) return;
       if (!icon.isEnabled()) return;

        // The tag holds the path of the cached audio file
        String cachePath = (String) icon.getTag();
        // A missing or very short tag, such as "ab", counts as no cached file.
        if (cachePath == null || cachePath.length() < 3) return;

        File f = new File(cachePath);
        // Level 1 is set only for an existing, non-empty regular file; otherwise the icon's level
        // stays unchanged.
        if (f.exists() && f.isFile() && f.length() > 0) {
            icon.setImageLevel(1);
   }
}
}
