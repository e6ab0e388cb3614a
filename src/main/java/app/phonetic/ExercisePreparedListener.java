package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticExercise;

public class ExercisePreparedListener implements MediaPlayer.OnPreparedListener {
	public final ImageView icon;

	public ExercisePreparedListener(PhoneticExercise exercise, ImageView icon) {
		this.icon = icon;
	}

	/**
	 * Playback starts first; the pause drawable is shown only once audio is actually running.
	 */
	@Override
	public void onPrepared(MediaPlayer m) {
		// Start playback
		m.start();
		// Update the icon to "pause" once the audio has started
		icon.setImageResource(R.drawable.ic_pause_accent);
	}
}
