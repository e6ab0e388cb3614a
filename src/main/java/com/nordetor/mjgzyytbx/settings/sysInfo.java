package com.nordetor.mjgzyytbx.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

/**
 * The 系统设置 page (id_sysInfo): the sound and auto-next settings of SoundSetting, and the host of
 * the install-permission prompt (app/update) for an update download.
 */
public class sysInfo extends SoundSetting {
    public Context hostContext;
    public Dialog permissionDialog;

    public void startForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
