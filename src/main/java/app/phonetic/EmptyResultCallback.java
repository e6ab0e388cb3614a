/*
 * Download callback that ignores both the finished result and progress updates; the constructor
 * discards its PhoneticRead argument.
 */
package app.phonetic;

import app.media.FileDownloadTask;
import com.nordetor.mjgzyytbx.phonetic.PhoneticRead;

public class EmptyResultCallback implements FileDownloadTask.DownloadCallback {
	public EmptyResultCallback(PhoneticRead read) {}

	@Override
	public void onDownloadFinished(String result) {
		// No-op
	}

	@Override
	public void onDownloadProgress(Integer... values) {
		// No-op
	}
};
