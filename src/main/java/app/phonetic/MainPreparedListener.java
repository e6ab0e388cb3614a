package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticMain;

public class MainPreparedListener implements MediaPlayer.OnPreparedListener {
	public final PhoneticMain main;
	public final ImageView icon;

	public MainPreparedListener(PhoneticMain main, ImageView icon) {
		this.main = main;
		this.icon = icon;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Begin playback
		player.start();
		// Pick the pause drawable for this icon
		int drawableId = R.drawable.ic_pausedd; 
		
		// Check if the icon corresponds to the follow, read, or play action
		if(icon == main.followIcon || icon == main.readIcon || icon == main.playIcon){
			drawableId = R.drawable.ic_pause_accent; 
		}
		
		icon.setImageResource(drawableId);
	}
}
