package com.nordetor.mjgzyytbx.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.dialog.UpdateDialog;
import app.media.ApiRequestTask;
import app.update.DeniedPermissionClickListener;
import app.update.UnknownSourcesClickListener;

import com.nordetor.mjgzyytbx.login.SplashActivity;

import org.json.JSONArray;

/**
 * The 系统设置 page (id_sysInfo): the sound and auto-next settings of SoundSetting, and the host of
 * the install-permission prompt (app/update) for an update download. On opening it asks the app
 * info (funcid 1) and offers the update it names, if any.
 */
public class sysInfo extends SoundSetting {
    public Context hostContext;
    public Dialog permissionDialog;
    /** The package's URL of the offered update. */
    public String updateUrl;

    public void startForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostContext = activity;
        new ApiRequestTask(activity).fetchAppInfo(String.valueOf(1));
    }

    /** The app info's index 4: [version, type (1 optional, 2 forced), notes, file URL], or empty. */
    @Override
    public void onAudioChunk(int funcId, String message, JSONArray data, String extra, byte[] bytes) {
        JSONArray update = funcId == 1 && data != null ? data.optJSONArray(4) : null;
        if (update == null || update.length() == 0) {
            return;
        }
        updateUrl = update.optString(3, "");
        new UpdateDialog(hostContext, update.optString(2, ""), update.optInt(1, 0), new SplashActivity.SplashListener() {
            @Override
            public void onUpdateResult(boolean ok) {
                if (ok) {
                    installUpdate();
                }
            }
        }).show();
    }

    public void installUpdate() {
        permissionDialog = SplashActivity.installUpdate(hostContext, updateUrl, new UnknownSourcesClickListener(this),
                new DeniedPermissionClickListener(this), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the unknown-sources setting (UnknownSourcesClickListener): check again.
        if (requestCode == 3) {
            installUpdate();
        }
    }
}
