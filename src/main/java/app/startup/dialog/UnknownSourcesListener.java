/*
 * Dialog button handler that opens the system screen for allowing installs from unknown sources,
 * pointed at this app's package, and then closes the splash screen's prompt dialog.
 */
package app.startup.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.util.AppUtils;

import com.nordetor.mjgzyytbx.login.SplashActivity;

public class UnknownSourcesListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;

    public UnknownSourcesListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse(AppUtils.startBuilder("package:").append(activity.getPackageName()).toString()));
        // Request code 3 identifies this settings screen's result when the splash activity is
        // resumed.
        activity.startActivityForResult(intent, 3);
        activity.promptDialog.dismiss();
    }
}
