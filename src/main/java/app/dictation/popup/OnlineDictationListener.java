/*
 * Counts finished downloads for a DtTextOnline and moves its progress bar, and dismisses the popup
 * once the count reaches the total.
 */
package app.dictation.popup;

import com.nordetor.mjgzyytbx.tingxie.DtTextOnline;

import app.media.FileDownloadTask;

/**
 * Download callback for online paper.
 */

public class OnlineDictationListener implements FileDownloadTask.DownloadCallback {
    public final DtTextOnline text;

    public OnlineDictationListener(DtTextOnline text) {
        this.text = text;
    }

    @Override
    public void onDownloadProgress(Integer... progress) {}

    @Override
    public void onDownloadFinished(String result) {
        text.loadedCount++;
        text.loadProgress.setProgress(text.loadedCount);
        if (text.loadedCount < text.totalCount) {
            return;
        }
        // The popup is cleared after dismissal, so a later callback that finds it already null
        // just returns.
        if (text.popupWindow == null) {
            return;
        }
        text.popupWindow.dismiss();
        text.popupWindow = null;
    }
}
