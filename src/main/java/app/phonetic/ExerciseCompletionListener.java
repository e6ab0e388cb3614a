package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticExercise;

public class ExerciseCompletionListener implements MediaPlayer.OnCompletionListener {
	public final PhoneticExercise exercise;
	public final ImageView icon;

	public ExerciseCompletionListener(PhoneticExercise exercise, ImageView icon) {
		this.exercise = exercise;
		this.icon = icon;
	}

	/**
	 * While the page is paused the icon is left unchanged, so it can still show pause after
	 * resume.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Skip if the page has been paused
		if (exercise.paused) return;

		// Update the icon to "play" now that audio has completed
		icon.setImageResource(R.drawable.ic_play_accent);
	}
}
