/*
 * Resets a speaker icon when a MediaPlayer finishes, unless PhoneticMain's suppressIconReset is
 * set.
 */
package app.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.phonetic.PhoneticMain;

public class CompletionIconListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticMain phonetic;
    public final ImageView imageView;

    public CompletionIconListener(final PhoneticMain phoneticMain, final ImageView view) {
        this.phonetic = phoneticMain;
        this.imageView = view;
    }

    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (this.phonetic.suppressIconReset) {
            return;
        }
        // Matching is by identity: PhoneticMain's follow, read and play icons get the accent play
        // drawable, and any other view gets ic_playdd.
        this.imageView.setImageResource((this.imageView == this.phonetic.followIcon || this.imageView == phonetic.readIcon || this.imageView == phonetic.playIcon) ? R.drawable.ic_play_accent : R.drawable.ic_playdd);
    }
}
