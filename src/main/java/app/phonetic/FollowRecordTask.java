/*
 * After a follow-along recording is merged, converts its PCM output to WAV, sends the WAV for
 * scoring against the record's word, and replays it on the UI thread. The score callback writes
 * into the ReadingRecord and refreshes the adapter, while the UI runnable clears the record's
 * recording flag. Each of these steps first returns if the owning page is paused.
 */
package app.phonetic;

import android.text.TextUtils;
import android.widget.ImageView;

import app.book.model.ReadingRecord;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;
import app.util.CommonUtils;
import com.nordetor.mjgzyytbx.phonetic.PhoneticFollow;

public class FollowRecordTask implements AudioEvents.Callback {
	public final String audioName;
	public final String outputName;
	public final ReadingRecord followListener;
	public final PhoneticFollow.RecordAdapter followRef;
	public final ImageView icon;
	public FollowRecordTask(PhoneticFollow.RecordAdapter followRef, String audioName, ReadingRecord record, String outputName,ImageView icon) {
		this.followRef = followRef;
		this.audioName = audioName;
		this.followListener = record;
		this.outputName = outputName;
		this.icon = icon;
	}

	@Override
	public void onMergeFinished() {
		// A paused page skips conversion, scoring and playback entirely, so the record keeps its
		// recording flag.
		if (followRef.owner.paused) return;
		// 输入的PCM文件
		String defaultPcmPath = AppUtils.appendTwoStrings(new StringBuilder(), audioName, "_out.pcm");
		// 输出的WAV文件
		String outputPcmPath = audioName + ".wav";
		// 将PCM转换为WAV
		CommonUtils.convertPcmToWav(defaultPcmPath, outputPcmPath, true);

		if (AppUtils.fileExists(outputPcmPath)) {
			new AudioScoreRequest(followListener.word,outputName,outputPcmPath,0,"pcm",new AudioScoreRequest.ScoreCallback() {
				@Override
				public void onScore(int code, String score, int extra, String detail) {
					if (followRef.owner.paused) return;
					// An empty or null score counts as zero; otherwise the value is floored, so
					// "87.6" stores 87.
					String fixedScore = (TextUtils.isEmpty(score)) ? "0.0" : score;
					// Parse and store the score
					followListener.score = (int) Math.floor(Float.parseFloat(fixedScore));
					// Refresh the list
					followRef.notifyDataSetChanged();
				}
			}
			);
			// 记录WAV文件路径
			followListener.audioPath = outputPcmPath;
			// Run the playback on the main thread
			followRef.owner.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because the runnable runs later on the main thread, and the
					// page may have paused in between.
					PhoneticFollow follow = followRef.owner;
					// Check if the exercise has been paused
					if (follow.paused) return;
					// Mark the record as no longer recording
					followListener.recording = false;
					// Call the audio playback method
					PhoneticFollow.playAudio(follow, outputPcmPath,icon);
				}
			});
		}
	}
}
