package app.phonetic;

import android.media.MediaPlayer;

import app.book.model.ChapterItem;
import com.nordetor.mjgzyytbx.phonetic.PhoneticRead;

public class ReadErrorListener implements MediaPlayer.OnErrorListener {
	public final ChapterItem exerciseErrorListener;
	public final PhoneticRead read;

	public ReadErrorListener(PhoneticRead read,ChapterItem exercise) {
		this.read = read;
		exerciseErrorListener = exercise;
	}

	/**
	 * While paused nothing changes: the player is not reset and the item stays marked playing.
	 * Returning false lets completion run too.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Skip if the page has been paused
		if (read.paused) return false;
		// Reset
		mp.reset();
		// Clear the current item
		read.currentItem = null;
		// Mark the item as no longer playing
		exerciseErrorListener.playing = false;
		// Notify the adapter of data changes
		read.adapter.notifyDataSetChanged();
		return false;
	}
}
