/*
 * When follow-along playback ends on an active page, puts the given icon back to its play image:
 * the dd variant for the hf_iv view, the accent variant for any other.
 */
package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticFollow;

public class FollowCompletionListener implements MediaPlayer.OnCompletionListener {
	public final ImageView icon;
	public final PhoneticFollow follow;
	public FollowCompletionListener(PhoneticFollow follow, ImageView icon) {
		this.follow = follow;
		this.icon = icon;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// 检查页面是否已暂停
		if (follow.paused) return;

		// A null icon is allowed and simply skipped.
		if(icon != null){
			// 完成播放后将图标更新为“播放”
			if(icon.getId() == R.id.hf_iv){
				icon.setImageResource(R.drawable.ic_playdd);
			}else{
				icon.setImageResource(R.drawable.ic_play_accent);
			}
		}
	}
}
