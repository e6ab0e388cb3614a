/*
 * Handles the refuse button of the splash screen's permission prompt: it shows a short toast
 * saying the app cannot be used without the permissions, closes the prompt dialog and exits the
 * app.
 */
package app.startup.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.SplashActivity;

public class DenyPermissionListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;

    public DenyPermissionListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity, "您拒绝了权限申请，无法使用应用。", Toast.LENGTH_SHORT).show();
        activity.promptDialog.dismiss();
        MainApp.exitApp();
    }
}
