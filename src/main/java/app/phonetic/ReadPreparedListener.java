/*
 * Starts the prepared read-page audio and switches the given icon to the dd pause image; the
 * PhoneticRead argument is unused.
 */
package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticRead;

public class ReadPreparedListener implements MediaPlayer.OnPreparedListener {
	public final ImageView icon;

	public ReadPreparedListener(PhoneticRead read, ImageView icon) {
		this.icon = icon;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// 开始播放
		mp.start();
		// 准备完成后将图标更新为“暂停”
		icon.setImageResource(R.drawable.ic_pausedd);
	}
}
