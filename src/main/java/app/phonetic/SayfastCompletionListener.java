package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticSayfast;

public class SayfastCompletionListener implements MediaPlayer.OnCompletionListener {
	public final ImageView icon;
	public final PhoneticSayfast sayfast;

	public SayfastCompletionListener(PhoneticSayfast sayfast, ImageView icon) {
		this.sayfast = sayfast;
		this.icon = icon;
	}

	/**
	 * Every icon gets ic_playdd here, and sayfast.playIcon is not cleared.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Skip if the page has been paused
		if (sayfast.paused) return;

		// Update the icon to "play" now that audio has completed
		icon.setImageResource(R.drawable.ic_playdd);
	}
}
