/*
 * Base for the app's activities: it turns ApiRequestTask replies into toasts or page actions, runs
 * runtime-permission requests through EasyPermissions, and plays short sound effects. A reply
 * reaches onTaskFinished, which checks it and parses it as a JSON array. Failures close the page's
 * waiting popup. A success goes to onAuthData, which subclasses may override.
 * checkAndRequestPermissions stores a shared static callback. The EasyPermissions callbacks later
 * answer through it: one PERMISSION_GRANTED entry means granted and an empty array means denied.
 * The sound players are created and prepared in onCreate, used by the play methods, and released
 * in onDestroy.
 */
package com.nordetor.mjgzyytbx.basecontrol;

import app.dialog.PayBookDialog;
import app.dialog.QrCodeDialog;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.CommonUtils;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.helper.PermissionHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.MainActivity;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/**
 * Base for the app's activities. It receives the results of ApiRequestTask and permission
 * requests, and it owns five short sound-effect players. Each instance registers itself in
 * MainApp.app.activities under its class name while it is alive.
 */
public abstract class BaseActivity extends AppCompatActivity implements ApiRequestTask.TaskListener,
        PermissionCallbacks {
    /**
     * Each player is prepared once in onCreate and replayed from the start by its play method.
     * Each is null after onDestroy, which is why every play method checks for null first.
     */
    public MediaPlayer clickPlayer;
    public MediaPlayer wrongPlayer;
    public MediaPlayer rightPlayer;
    public MediaPlayer successPlayer;
    public MediaPlayer failPlayer;
    /**
     * The current page. Its popupWindow and text fields drive closeWaitingPopup and the back-key
     * handling in onKeyDown.
     */
    public PhoneticFragment state;
    public NavController navController;

    @Override
    public void onTaskStarted(String message) {}

    @Override
    public void onTaskProgress(String message, int current, int total) {}

    /**
     * Checks run in order, and each failure shows a toast, closes the waiting popup and returns:
     * an empty body, the literal reply "wxappid error", JSON that does not parse, then a non-zero
     * status at index 0.
     */
    @Override
    public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult result) {
        if (TextUtils.isEmpty(result.json)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            closeWaitingPopup();
            return;
        }
        JSONArray jsonResult;
        try {
            if(result.json.equals("wxappid error")){
                Toast.makeText(this, "暂时无法使用微信，请尝试其他方式。", Toast.LENGTH_LONG).show();
                closeWaitingPopup();
                return;
            }
            jsonResult = new JSONArray(result.json);
        } catch (JSONException ex) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
            closeWaitingPopup();
            return;
        }
        // A missing or non-numeric status becomes -1, so it takes the error branch below. The
        // message at index 1 then becomes the toast text, or an empty toast if it is missing.
        int apiStatus = jsonResult.optInt(0, -1);
        String apiInfo = jsonResult.optString(1, "");
        if (apiStatus != 0) {
            Toast.makeText(this, apiInfo, Toast.LENGTH_LONG).show();
            closeWaitingPopup();
            return;
        }
        // Worked example: the reply [0,"ok",95,"x",["n","t","s"]] passes the status check. Index 2
        // gives 95, index 3 gives "x" and index 4 gives the array, so onAuthData opens the QR
        // dialog.
        int uid = jsonResult.optInt(2, 0);
        String uname = jsonResult.optString(3, "");
        // An empty file path on the task result is replaced with the reply's message from index 1,
        // and that value reaches onAuthData as creatorId.
        if (result.filePath.equals("")) {
            result.filePath = apiInfo;
        }
        byte[] avatarData = null;
        JSONArray aoEvents = jsonResult.optJSONArray(4);
        onAuthData(uid, uname, aoEvents, result.filePath, avatarData);
    }

    /**
     * A failed reply reaches no page: the page's waiting popup, which swallows every touch, is
     * closed here.
     */
    public void closeWaitingPopup() {
        // The popup reference is also cleared, so a second call finds no popup and does nothing.
        if (state != null && state.popupWindow != null) {
            state.popupWindow.dismiss();
            state.popupWindow = null;
        }
    }

    /**
     * Hook for subclasses that handle a successful reply. The base version answers LoginDialog's
     * WeChat QR login, whichever activity shows the dialog: 95 opens the WeChat QR dialog, and a
     * successful scan then requests 96. 96 opens the pay dialog.
     */
    public void onAuthData(int funcid, String mac, JSONArray authData, String creatorId, byte[] extraData) {
        if (funcid == 95) {   // 微信扫码登录，显示二维码
            // Indices 0 to 2 are read as the nonce, timestamp and signature that WeChat's QR
            // authorisation takes. authData is used without a null check in this branch.
            String nonceStr = authData.optString(0);
            String timestamp = authData.optString(1);
            String signature = authData.optString(2);
            QrCodeDialog qrCodeDialog = new QrCodeDialog(this, nonceStr, timestamp, signature, new QrCodeDialog.ResultCallback() {
                @Override
                public void onResult(OAuthErrCode errCode, String multiSceneCode) {
                    // Only a successful authorisation sends the follow-up request. It passes the
                    // scene code from the scan, and its reply comes back through onTaskFinished to
                    // this activity.
                    if (errCode == OAuthErrCode.WechatAuth_Err_OK) { // 扫码授权成功
                        ApiRequestTask apiRequestTask = new ApiRequestTask(BaseActivity.this);
                        apiRequestTask.findWxPay(String.valueOf(96), multiSceneCode);
                    } else { // 扫码授权未成功
                        Toast.makeText(BaseActivity.this, "未正常扫码授权。", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            qrCodeDialog.show();
        } else if (funcid == 96) {
            // For 96 the whole array from index 4 of the reply is handed to the pay dialog unread.
            PayBookDialog payDialog = new PayBookDialog(this, authData);
            payDialog.show();
        }
    }

    @Override
    public void onTaskCancelled(String message) {}

    /** The back step that MainActivity overrides; elsewhere it is the action bar's up. */
    public boolean navigateBack() {
        return onSupportNavigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registry is keyed by class name, so a newer instance of the same activity class
        // replaces the older one's entry.
        String cname = this.getClass().getName();
        MainApp.app.activities.put(cname, this);
        // Starts the home-page back-press sequence in onKeyDown from its first step.
        backPressCount = 0;

        clickPlayer = new MediaPlayer();
        // If a player hits an error, it is reset and reloaded with its own file so the next play
        // method call can start it again. Returning false tells MediaPlayer the error was not
        // handled here.
        clickPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir +"/click.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        wrongPlayer = new MediaPlayer();
        wrongPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir +"/wrong.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        rightPlayer = new MediaPlayer();
        rightPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir +"/right.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        successPlayer = new MediaPlayer();
        successPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir +"/sucess.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        failPlayer = new MediaPlayer();
        failPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir +"/fail.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // All five files are loaded in one try block. An IOException from any file stops the
        // block, so the players after it keep no data source. Their play calls then fail inside
        // MediaPlayer and go to their error listeners.
        try {
            clickPlayer.setDataSource(MainApp.filesDir +"/click.mp3");
            clickPlayer.prepare();
            clickPlayer.setVolume(0.3f, 0.3f);
            wrongPlayer.setDataSource(MainApp.filesDir +"/wrong.mp3");
            wrongPlayer.prepare();
            // The wrong and fail sounds are set to volume 0.1, and the other three to 0.3.
            wrongPlayer.setVolume(0.1f, 0.1f);
            rightPlayer.setDataSource(MainApp.filesDir +"/right.mp3");
            rightPlayer.prepare();
            rightPlayer.setVolume(0.3f, 0.3f);
            successPlayer.setDataSource(MainApp.filesDir +"/sucess.mp3");
            successPlayer.prepare();
            successPlayer.setVolume(0.3f, 0.3f);
            failPlayer.setDataSource(MainApp.filesDir +"/fail.mp3");
            failPlayer.prepare();
            failPlayer.setVolume(0.1f, 0.1f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Removes by value, not by class-name key, so it drops only this instance's entry. A newer
        // instance of the same class that took over the key is left in place.
        MainApp.app.activities.values().remove(this);
        finish();
        super.onDestroy();
        // Each player is stopped if it is playing, then released and nulled. The play methods
        // check for null, so a later call does nothing instead of touching a released player.
        if(clickPlayer != null){
            if (clickPlayer.isPlaying()) {
                clickPlayer.stop();
            }
            clickPlayer.release();
            clickPlayer = null;
        }
        if(wrongPlayer != null) {
            if (wrongPlayer.isPlaying()) {
                wrongPlayer.stop();
            }
            wrongPlayer.release();
            wrongPlayer = null;
        }
        if(rightPlayer != null) {
            if (rightPlayer.isPlaying()) {
                rightPlayer.stop();
            }
            rightPlayer.release();
            rightPlayer = null;
        }
        if(successPlayer != null) {
            if (successPlayer.isPlaying()){
                successPlayer.stop();
            }
            successPlayer.release();
            successPlayer = null;
        }
        if(failPlayer != null){
            if(failPlayer.isPlaying()){
                failPlayer.stop();
            }
            failPlayer.release();
            failPlayer = null;
        }
    }

    /**
     * Counts back presses on the home page: 0 means none yet, 1 means one silent press, 2 means
     * the warning toast is showing.
     */
    public int backPressCount;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK){
            // Any activity other than MainActivity closes on back and drops its registry entry.
            // Returning true consumes the key event.
            if(!getClass().getName().equals("com.nordetor.mjgzyytbx.main.MainActivity")) {
                MainApp.app.activities.values().remove(this);
                finish();
                return true;
            }
            // The class-name check above ensures this cast only runs on a MainActivity.
            MainActivity mActivity = ((MainActivity)this);
            // While the page's popup is showing, back is swallowed, so the page behind it cannot
            // navigate.
            if (mActivity.state.popupWindow != null && mActivity.state.popupWindow.isShowing()) {
                return true;
            }
            playClick();
            // text equal to "HOME" marks the home page. Every other page goes to navigateBack().
            boolean onHomePage = "HOME".equals(mActivity.state.text);
            if (onHomePage) {
                // On the home page the app only exits after repeated back presses
                if (backPressCount == 0) {
                    backPressCount = 1;
                } else if (backPressCount == 1) {
                    Toast.makeText(this, "再按一次返回键将退出程序。", Toast.LENGTH_LONG).show();
                    backPressCount = 2;
                } else if (backPressCount == 2) {
                    mActivity.showExitDialog();
                    backPressCount = 0;
                }
                // Returning false leaves the event to the platform.
                return false;
            }
            return navigateBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, so it is shared by every activity. Each call to checkAndRequestPermissions replaces
     * it, and the results of any request go to the latest caller.
     */
    public static PermissionCallback permissionCallback;
    public interface PermissionCallback{
        public void onResult(int requestCode, int[] grantResults);
    }
    /**
     * The permission count from the last request. onPermissionsGranted reports success only once
     * the granted list reaches this size.
     */
    public int pendingPermissionCount;
    /**
     * Set only when the first missing permission is RECORD_AUDIO or REQUEST_INSTALL_PACKAGES.
     * Otherwise it keeps its earlier value, and the request builders fall back to
     * R.string.rationale_ask when it is null.
     */
    public String rationale;
    public AlertDialog permissionDialog;
    /**
     * Reports at once when everything is already granted. Otherwise it builds an EasyPermissions
     * request, and the answer arrives later through onPermissionsGranted or onPermissionsDenied.
     */
    public void checkAndRequestPermissions(int requestCode, PermissionCallback cb, String... permissions) {
        permissionCallback = cb;
        pendingPermissionCount = permissions.length;
        boolean allGranted = true;
        // The loop stops at the first missing permission, so the rationale text reflects that one
        // permission only.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                if(permission.contains("RECORD_AUDIO")){
                    rationale = "系统需要麦克风权限，才能完成录音功能。\r\n" +
                            "麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
                }else if(permission.contains("REQUEST_INSTALL_PACKAGES")){
                    rationale = "系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。";
                }
                break;
            }
        }
        if (allGranted) {
            rationale = "";
            if (permissionCallback != null) {
                // This path reports one granted entry, however many permissions were passed.
                permissionCallback.onResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
            }
            return;
        }
        PermissionHelper helper;
        PermissionRequest requestParam;
        if(MainApp.skipAd) {
            String sPermission = "";
            for (String permission : permissions) {
                // shouldShowRequestPermissionRationale is true for a permission the user has
                // denied before without blocking further prompts. The first such permission is the
                // only one requested later in this branch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    sPermission = permission;
                    break;
                }
            }
            if(TextUtils.isEmpty(sPermission)){
                // No rationale shown by the system yet: explain first, then request
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(this.rationale);
                final String[] sPermissions = permissions;
                builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper dialogHelper = PermissionHelper.newInstance(BaseActivity.this);
                        String rationale = BaseActivity.this.rationale;
                        if (rationale == null) {
                            rationale = dialogHelper.getContext().getString(R.string.rationale_ask);
                        }
                        // The system request is made only after the user presses 同意. 拒绝 reports an
                        // empty result to the callback without asking the system.
                        CommonUtils.requestPermissions(new PermissionRequest.Builder(BaseActivity.this, requestCode, sPermissions)
                                .setRationale(rationale)
                                .setPositiveButtonText("去授权").setNegativeButtonText("取消").build());
                        permissionDialog.dismiss();
                    }
                });
                builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionCallback != null) {
                            permissionCallback.onResult(requestCode, new int[0]);
                        }
                        permissionDialog.dismiss();
                    }
                });
                permissionDialog = builder.create();
                permissionDialog.show();
                return;
            }
            // Only the single permission found above is requested, even when several were passed.
            String[] sPermissions = new String[]{sPermission};
            helper = PermissionHelper.newInstance(this);
            String rationale = this.rationale;
            if (rationale == null) {
                rationale = helper.getContext().getString(R.string.rationale_ask);
            }
            requestParam = new PermissionRequest.Builder(BaseActivity.this, requestCode, sPermissions)
                                .setRationale(rationale)
                                .setPositiveButtonText("去授权").setNegativeButtonText("取消").build();
        }else{
            helper = PermissionHelper.newInstance(this);
            String rationale = this.rationale;
            if (rationale == null) {
                rationale = helper.getContext().getString(R.string.rationale_ask);
            }
            // Without MainApp.skipAd, every permission passed is requested together, with no
            // dialog of its own first.
            requestParam = new PermissionRequest.Builder(BaseActivity.this, requestCode, permissions)
                                .setRationale(rationale)
                                .setPositiveButtonText("去授权").setNegativeButtonText("取消").build();
        }
        CommonUtils.requestPermissions(requestParam);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this activity, which implements PermissionCallbacks, with the system's results to
        // CommonUtils.dispatchPermissionResult.
        CommonUtils.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Worked example: after a request for two permissions, a grant of just one gives size 1,
        // which is less than 2, so no callback is made here.
        if (perms.size() >= pendingPermissionCount) {
            if (permissionCallback != null) {
                permissionCallback.onResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denied install-packages permission is reported as a plain denial straight away, with
        // no settings dialog, even if it was blocked for good.
        for (int i = 0; i < perms.size(); i++) {
            if (perms.get(i).contains("REQUEST_INSTALL_PACKAGES")) {
                if(permissionCallback != null) {
                    permissionCallback.onResult(requestCode, new int[0]);
                }
                return;
            }
        }
        PermissionHelper helper = PermissionHelper.newInstance(this);
        boolean somePermissionsDeniedForever = false;
        for (String permission : perms) {
            // A denied permission whose rationale can no longer be shown counts as blocked. The
            // only way to change it then is the app's system settings page.
            if (!helper.shouldShowRequestPermissionRationale(permission)) {
                somePermissionsDeniedForever = true;
                break;
            }
        }
        if (somePermissionsDeniedForever) {
            // The note is added to a local copy, so the rationale field keeps its text for later
            // requests.
            String rationale = this.rationale;
            if (TextUtils.isEmpty(rationale)) {
                rationale = getString(R.string.rationale_ask_again);
            } else {
                rationale += "\r\n您已拒绝此权限 , 需要手动前往设置界面为应用进行授权。";
            }
            String title = "需要手动设置权限";
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.title_settings_dialog);
            }
            String positiveText = "前往设置界面";
            if (TextUtils.isEmpty(positiveText)) {
                positiveText = getString(android.R.string.ok);
            }
            String negativeText = "不使用该功能";
            if (TextUtils.isEmpty(negativeText)) {
                negativeText = getString(android.R.string.cancel);
            }
            AppSettingsDialog dialog = new AppSettingsDialog.Builder(this)
                    .setRationale(rationale)
                    .setTitle(title)
                    .setPositiveButton(positiveText)
                    .setNegativeButton(negativeText)
                    .setRequestCode(16061)
                    .build();
            // Starts EasyPermissions' holder activity with the settings dialog in the
            // extra_app_settings extra. The request code 16061 matches the code set on the dialog.
            Intent intent = new Intent(this, AppSettingsDialogHolderActivity.class);
            intent.putExtra("extra_app_settings", dialog);
            Object host = this;
            if (host instanceof Activity) {
                ((Activity)host).startActivityForResult(intent, 16061);
            } else if (host instanceof Fragment) {
                ((Fragment)host).startActivityForResult(intent, 16061);
            }
        } else {
            // Every denied permission can still be asked for again, so the callback gets an empty
            // array as a plain denial.
            if(permissionCallback != null) {
                permissionCallback.onResult(requestCode, new int[0]);
            }
        }
    }

    /**
     * Does nothing after onDestroy or when MainApp.settings.soundOn is off.
     */
    public void playClick() {
        if(clickPlayer != null){
            if(MainApp.settings.soundOn){
                // Rewinding first makes a repeated call replay the sound from its start, even if
                // the last playback had finished or is still running.
                clickPlayer.seekTo(0);
                clickPlayer.start();
            }
        }
    }

    public void playWrong() {
        if(wrongPlayer != null) {
            if (MainApp.settings.soundOn) {
                wrongPlayer.seekTo(0);
                wrongPlayer.start();
            }
        }
    }

    public void playRight() {
        if(rightPlayer != null) {
            if (MainApp.settings.soundOn) {
                rightPlayer.seekTo(0);
                rightPlayer.start();
            }
        }
    }

    public void playSuccess() {
        if(successPlayer != null) {
            if (MainApp.settings.soundOn) {
                successPlayer.seekTo(0);
                successPlayer.start();
            }
        }
    }
}
