/*
 * Handles a click in sysInfo's permission dialog by opening the system screen for installing
 * unknown apps through sysInfo.startForResult with request code 3, then dismissing
 * permissionDialog.
 */
package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.nordetor.mjgzyytbx.settings.sysInfo;

import app.util.AppUtils;

public class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final sysInfo settings;
    public UnknownSourcesClickListener(final sysInfo info) {
        settings = info;
    }

    public void onClick(final DialogInterface dialogInterface, final int n) {
        // The data URI is "package:" followed by the host's package name, which scopes that
        // settings screen to this app.
        settings.startForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse(AppUtils.startBuilder("package:").append(settings.hostContext.getPackageName()).toString())), 3);
        settings.permissionDialog.dismiss();
    }
}
