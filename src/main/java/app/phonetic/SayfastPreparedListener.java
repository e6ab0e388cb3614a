package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticSayfast;

public class SayfastPreparedListener implements MediaPlayer.OnPreparedListener {
	public final ImageView icon;
	public final PhoneticSayfast sayfast;

	public SayfastPreparedListener(PhoneticSayfast sayfast, ImageView icon) {
		this.sayfast = sayfast;
		this.icon = icon;
	}

	/**
	 * Stores the icon as the current one so SayfastErrorListener can restore it to play and clear
	 * it.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Start the media player
		mediaPlayer.start();
		// Update current play icon
		sayfast.playIcon = icon;
		// Change the button icon to pause
		icon.setImageResource(R.drawable.ic_pausedd);
	}
}
