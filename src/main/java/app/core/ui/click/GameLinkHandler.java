/*
 * Reacts to the answer reported by a game finish dialog. A wrong answer returns the activity to
 * the top level and reopens the game unit. A right answer moves the shared AppState on and resets
 * the linked game. The next step depends on whether AppState.currentIndex is -100: then levelIndex
 * is incremented, otherwise currentIndex moves to the next pageCount entry. Either path can stop
 * early by showing BeforeMainDialog or opening the game unit, and then the game is not reset.
 */
package app.core.ui.click;

import app.book.model.TextSpan;
import app.state.AppState;
import app.dialog.GameFinishDialog;
import app.startup.dialog.BeforeMainDialog;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.games.gameLink;

public class GameLinkHandler implements GameFinishDialog.ResultListener {
    public final gameLink link;

    public GameLinkHandler(gameLink link) {
        this.link = link;
    }

    @Override
    public void onResult(boolean correct) {
        if (correct) {
            link.activity.navigateBackTopLevel();
            if (AppState.currentIndex == -100) {
                if (!MainApp.currentBook.isLoading && !MainApp.skipAd) {
                    new BeforeMainDialog(link.activity).show();
                    return;
                }
                AppState.levelIndex++;
            } else {
                TextSpan nextPage = AppState.pageCount.get(AppState.currentIndex + 1);
                if (nextPage == null) {
                    link.activity.navController.navigate(R.id.id_gameunit, null, null);
                    return;
                }
                // A next entry with zero or negative progress opens the game unit with the dialog
                // on top of it, and leaves currentIndex unchanged.
                if (nextPage.progress <= 0) {
                    link.activity.navController.navigate(R.id.id_gameunit, null, null);
                    new BeforeMainDialog(link.activity).show();
                    return;
                }
                AppState.userName = String.valueOf(nextPage.kind);
                AppState.currentIndex = nextPage.position;
            }
            int offset = gameLink.ZERO_VALUE;
            link.resetGame();
        } else {
            link.activity.navigateBackTopLevel();
            link.activity.navController.navigate(R.id.id_gameunit, null, null);
        }
    }
}
