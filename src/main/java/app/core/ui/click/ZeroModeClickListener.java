/*
 * Click handler that sets the current book's gameMode to 0 and then sends the home screen's
 * activity to the game unit, so the mode is stored before navigation starts.
 */
package app.core.ui.click;

import android.view.View;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.games.gameHome;

public class ZeroModeClickListener implements View.OnClickListener {
    public final gameHome home;

    public ZeroModeClickListener(gameHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        MainApp.currentBook.gameMode = 0;
        home.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
