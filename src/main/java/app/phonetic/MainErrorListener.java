/*
 * Resets the player after any playback error and reports it as unhandled; the PhoneticMain
 * argument is unused.
 */
package app.phonetic;

import android.media.MediaPlayer;

import com.nordetor.mjgzyytbx.phonetic.PhoneticMain;

public class MainErrorListener implements MediaPlayer.OnErrorListener {
	public MainErrorListener(PhoneticMain main) {
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Reset
		mp.reset();
		return false;
	}
}
