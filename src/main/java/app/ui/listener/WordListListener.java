/*
 * Handles the end-of-game dialog choice for hbGameLink. Both choices first go back to the
 * top-level destination, then either start a new game or open the picture-book word list.
 */
package app.ui.listener;

import app.dialog.GameFinishDialog2;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.huiben.hbGameLink;

public class WordListListener implements GameFinishDialog2.Callback {
    public final hbGameLink game;

    public WordListListener(hbGameLink game) {
        this.game = game;
    }

    @Override
    public void onPlayFinished(boolean playAgain) {
        if (playAgain) {
            game.activity.navigateBackTopLevel();
            game.startNewGame();
        } else {
            game.activity.navigateBackTopLevel();
            game.activity.navController.navigate(R.id.id_huibenwordlist, null, null);
        }
    }
}
