package app.dictation.popup;

import com.nordetor.mjgzyytbx.tingxie.DtTextPaper;

import app.media.FileDownloadTask;

/**
 * Download callback for paper.
 * Only when every download has finished will the popup loader be closed.
 */
public class PaperDictationListener implements FileDownloadTask.DownloadCallback {
    public final DtTextPaper paper;

    public PaperDictationListener(DtTextPaper paper) {
        this.paper = paper;
    }

    @Override
    public void onDownloadProgress(Integer... progress) {}
    @Override
    public void onDownloadFinished(String result) {
        // Failed downloads ("ERR_" results) still advance the count, so the popup closes even when
        // some files failed.
        paper.audioDone ++;
        paper.loadingProgress.setProgress(paper.audioDone);
        if (paper.audioDone < paper.audioTotal) {
            return;
        }
        if (paper.popupWindow == null) {
            return;
        }
        //该任务所有的文件已下载完毕
        paper.popupWindow.dismiss();
        // Clearing the field makes any later callbacks leave the popup alone.
        paper.popupWindow = null;
    }
}
