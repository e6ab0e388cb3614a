/*
 * Download callback bound to one AppMarket that counts finished downloads and closes the market's
 * popup once the pending count is reached.
 */
package app.market.ui;

import android.widget.PopupWindow;

import app.media.FileDownloadTask;

import com.nordetor.mjgzyytbx.main.AppMarket;

public class MarketPopupListener implements FileDownloadTask.DownloadCallback {

    public final AppMarket market;

    public MarketPopupListener(AppMarket market) {
        this.market = market;
    }

    /**
     * Progress updates are ignored; only completion changes the market's state.
     */
    @Override
    public void onDownloadProgress(Integer... values) {

    }

    @Override
    public void onDownloadFinished(String result) {
        // Once every pending download is done, close the popup and refresh the list
        market.completedCount++;
        // With pendingCount 3, the third finish closes the popup. Any later finish still refreshes
        // the adapter, but skips dismiss because popupWindow is then null.
        if (market.completedCount >= market.pendingCount) {
            PopupWindow window = market.popupWindow;
            if (window != null) {
                window.dismiss();
                market.popupWindow = null;
            }
            market.adapter.notifyDataSetChanged();
        }
    }
}
