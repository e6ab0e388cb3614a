/*
 * Click handler that sets the current book's gameMode to 1 and then sends the home screen's
 * activity to the game unit destination.
 */
package app.core.ui.click;

import android.view.View;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.games.gameHome;

public class OneModeClickListener implements View.OnClickListener {
    public final gameHome home;

    public OneModeClickListener(gameHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        MainApp.currentBook.gameMode = 1;
        home.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
