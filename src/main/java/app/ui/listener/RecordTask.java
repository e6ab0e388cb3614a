/*
 * Handles a finished recording of one picture-book line. It converts baseName_out.pcm to
 * baseName.wav, submits the WAV to be scored against the line's text, marks the line finished with
 * its WAV path, and asks the adapter on the UI thread to toggle playback. The score arrives
 * separately through onScore, which writes the rounded-down value onto the same PageLine and
 * refreshes the list.
 */
package app.ui.listener;

import android.text.TextUtils;

import app.book.model.BookPage;
import app.util.CommonUtils;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.util.AppUtils;

import com.nordetor.mjgzyytbx.huiben.hbMain;

public class RecordTask implements AudioEvents.Callback {
    public final hbMain.TextListAdapter adapter;
    public final String baseName;
    public final BookPage.PageLine line;
    public final String taskId;

    public RecordTask(hbMain.TextListAdapter adapter, String baseName, BookPage.PageLine line, String taskId) {
        this.adapter = adapter;
        this.baseName = baseName;
        this.line = line;
        this.taskId = taskId;
    }

    @Override
    public void onMergeFinished() {
        // Skip scoring once the page has been left (page.active). The score callback checks it again
        // because the result may arrive later.
        if (this.adapter.page.active) {
            return;
        }
        String mcaPath = baseName + "_out" + ".pcm";
        String wavName = baseName + ".wav";
        CommonUtils.convertPcmToWav(mcaPath, wavName, true);
        // Without a WAV file nothing is scored and the line's flags stay as they were.
        if (AppUtils.fileExists(wavName)) {
            new AudioScoreRequest(this.line.text, this.taskId, wavName, 0, "pcm", new AudioScoreRequest.ScoreCallback() {
                @Override
                public void onScore(int code, String scoreText, int taskIdInt, String message) {
                    if (RecordTask.this.adapter.page.active) {
                        return;
                    }
                    // An empty or null score counts as 0.0; "87.6" becomes 87 through floor, and a
                    // non-numeric string makes parseFloat throw NumberFormatException.
                    String value = TextUtils.isEmpty(scoreText) ? "0.0" : scoreText;
                    RecordTask.this.line.score = (int) Math.floor(Float.parseFloat(value));
                    RecordTask.this.line.graded = true;
                    RecordTask.this.adapter.notifyDataSetChanged();
                }
            });
            // These flags are set once the request has been created, so the line shows as finished
            // before grading; graded changes later, in onScore.
            this.line.recording = false;
            this.line.finished = true;
            this.line.recordPath = wavName;
            // togglePlay runs through runOnUiThread rather than on the thread that delivered this
            // callback.
            this.adapter.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecordTask.this.adapter.togglePlay();
                }
            });
        }
    }
}
