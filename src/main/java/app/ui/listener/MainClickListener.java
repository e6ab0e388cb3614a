package app.ui.listener;

import android.view.View;

import com.nordetor.mjgzyytbx.huiben.hbMain;

/**
 * The hbMain argument is not kept, and onClick has no effect.
 */
public class MainClickListener implements View.OnClickListener {
    public MainClickListener(hbMain main) {
    }
    @Override
    public void onClick(View v) {}
}
