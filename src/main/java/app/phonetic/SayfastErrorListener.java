/*
 * On a playback error while the page is active, resets the player and restores the play image on
 * the page's current playIcon: dd for hf_iv, accent for other views.
 */
package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticSayfast;

public class SayfastErrorListener implements MediaPlayer.OnErrorListener {
	public final PhoneticSayfast sayfast;

	public SayfastErrorListener(PhoneticSayfast sayfast) {
		this.sayfast = sayfast;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Skip if the page has been paused
		if (sayfast.paused) return false;
		// Reset the media player
		mp.reset();

		if(sayfast.playIcon != null){
			// Reset the play icon
			if (sayfast.playIcon.getId() == R.id.hf_iv) {
				sayfast.playIcon.setImageResource(R.drawable.ic_playdd);
			} else {
				sayfast.playIcon.setImageResource(R.drawable.ic_play_accent);
			}
			// Cleared so a later error does not reset a stale icon.
			sayfast.playIcon = null;
		}
		return false;
	}
}
