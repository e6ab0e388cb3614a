/*
 * Starts prepared follow-along audio and, when an icon is given, makes it the page's playingView
 * and shows the pause image: dd for hf_iv, accent otherwise.
 */
package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticFollow;

public class FollowPreparedListener implements MediaPlayer.OnPreparedListener {
	public final ImageView icon;
	public final PhoneticFollow follow;

	public FollowPreparedListener(PhoneticFollow follow, ImageView icon) {
		this.follow = follow;
		this.icon = icon;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Start player
		mediaPlayer.start();
		// Update playing view
		if(icon != null){
			// FollowErrorListener reads this field to restore the play image if playback later
			// fails.
			follow.playingView = icon;
			// Update the icon to show the pause state
			if (icon.getId() == R.id.hf_iv) {
				icon.setImageResource(R.drawable.ic_pausedd);
			} else {
				icon.setImageResource(R.drawable.ic_pause_accent);
			}
		}

	}
}
