package app.ui.listener;

import android.view.View;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.huiben.hbMain;

/**
 * The last page's word-list button: opens the picture book's word list, as hbMain's menu does.
 */
public class MainClickListener implements View.OnClickListener {
    public final hbMain main;

    public MainClickListener(hbMain main) {
        this.main = main;
    }
    @Override
    public void onClick(View v) {
        main.activity.navController.navigate(R.id.id_huibenwordlist, null, null);
    }
}
