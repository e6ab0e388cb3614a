/*
 * When a MediaPlayer finishes, clears the given line's playing flag and refreshes the adapter so
 * the list redraws without the playing state.
 */
package app.ui.listener;

import android.media.MediaPlayer;

import app.book.model.BookPage;

import com.nordetor.mjgzyytbx.huiben.hbMain;

public class PlayCompletionListener implements MediaPlayer.OnCompletionListener {
    public final hbMain.TextListAdapter adapter;
    public final BookPage.PageLine line;

    public PlayCompletionListener(hbMain.TextListAdapter adapter, BookPage.PageLine line) {
        this.adapter = adapter;
        this.line = line;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.line.playing = false;
        // The refresh comes after the flag change so the row shows the new value.
        this.adapter.notifyDataSetChanged();
    }
}
