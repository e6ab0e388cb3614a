/*
 * On a playback error while the page is active, resets the player and restores the play image on
 * the follow page's current playingView, using the same hf_iv rule as the completion listener.
 */
package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticFollow;

public class FollowErrorListener implements MediaPlayer.OnErrorListener {
	public final PhoneticFollow follow;

	public FollowErrorListener(PhoneticFollow follow) {
		this.follow = follow;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Skip if the page has been paused
		if (follow.paused) return false;
		// Reset the media player
		mp.reset();

		if(follow.playingView!= null){
			// Reset the play icon
			if (follow.playingView.getId() == R.id.hf_iv) {
				follow.playingView.setImageResource(R.drawable.ic_playdd);
			} else {
				follow.playingView.setImageResource(R.drawable.ic_play_accent);
			}
			// Once cleared, a later error finds no view to reset.
			follow.playingView = null;
		}
		return false;
	}
}
