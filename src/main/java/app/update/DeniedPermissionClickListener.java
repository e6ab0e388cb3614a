/*
 * Handles a click in sysInfo's permission dialog by showing a toast that the update can't be
 * downloaded without the permission, then dismissing permissionDialog.
 */
package app.update;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.settings.sysInfo;

public class DeniedPermissionClickListener implements DialogInterface.OnClickListener {
    public final sysInfo settings;
    public DeniedPermissionClickListener(final sysInfo info) {
        settings = info;
    }

    public void onClick(final DialogInterface dialogInterface, final int n) {
        Toast.makeText(settings.hostContext, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
        settings.permissionDialog.dismiss();
    }
}
