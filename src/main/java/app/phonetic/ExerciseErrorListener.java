/*
 * On a playback error, resets the exercise's media player and shows the accent play image on the
 * given icon, even while paused.
 */
package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticExercise;

public class ExerciseErrorListener implements MediaPlayer.OnErrorListener {
	public final PhoneticExercise exercise;
	public final ImageView icon;

	public ExerciseErrorListener(PhoneticExercise exercise, ImageView icon) {
		this.exercise = exercise;
		this.icon = icon;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Reset the media player
		exercise.mediaPlayer.reset();
		// Update the icon to "play"
		icon.setImageResource(R.drawable.ic_play_accent);
		// False lets MediaPlayer go on to call its completion listener.
		return false;
	}
}
