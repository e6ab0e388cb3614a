/*
 * When read-page playback ends on an active page, shows the dd play image, clears the chapter
 * item's playing flag and refreshes the page's adapter so the list redraws.
 */
package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import app.book.model.ChapterItem;
import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticRead;

public class ReadCompletionListener implements MediaPlayer.OnCompletionListener {
	/**
	 * The ChapterItem whose playing flag is cleared on completion.
	 */
	public final ChapterItem errorListener;
	public final ImageView icon;
	public final PhoneticRead read;

	public ReadCompletionListener(PhoneticRead read, ImageView icon,ChapterItem retry) {
		this.read = read;
		this.icon = icon;
		errorListener = retry;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (read.paused) return;
		// 完成播放后将图标更新为播放
		icon.setImageResource(R.drawable.ic_playdd);
		// 更新以指示没有当前播放的音频文件
		errorListener.playing = false;
		// 刷新列表
		read.adapter.notifyDataSetChanged();
	}
}
