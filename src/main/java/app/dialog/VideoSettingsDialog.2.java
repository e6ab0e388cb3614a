/*
 * Edits four video playback settings: which text is shown, original sound or recording, what
 * happens when playback ends, and continuous reading. The constructor copies the caller's values
 * into fields and checks the matching controls. The change listeners then keep those fields in
 * step with the controls. On OK, onClick saves the four values to the YSMJFiles shared preferences
 * and passes them with result 1. Cancel reports result 0 with zeroed values, and the listener must
 * be a videoMain$6$1, or the casts in onClick throw.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.video.videoMain$6$1;

/**
 * Handles only the OK and Cancel clicks itself; the radio groups and the check box use their own
 * listeners.
 */
public class VideoSettingsDialog implements View.OnClickListener{
    public interface VideoSettingsListener {}

    public final Dialog dialog;
    public final VideoSettingsListener listener;
    public final Context context;
    public final View view;
    //显示内容
    public int textMode;        //0=表示外语+中文翻译，1=显示外语，2=显示中文
    //原音录音
    public boolean originalSound;      //false=录音，true=原音
    public int onCompleteMode;         //1=循环播放，2=播放下一个，0=停止
    public boolean continueReading;    //连续阅读开关

    public VideoSettingsDialog(Context context, VideoSettingsListener listener, int textMode,
                               boolean originalSound, boolean continueReading, int onCompleteMode) {
        this.context = context;
        this.listener = listener;
        view = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btOK = (Button)view.findViewById(R.id.btOK);
        Button btCancel = (Button)view.findViewById(R.id.btCancel);

        RadioGroup rgText = (RadioGroup) view.findViewById(R.id.rgText);
        RadioGroup rgVoice = (RadioGroup) view.findViewById(R.id.rgVoice);
        RadioGroup rgComplete = (RadioGroup) view.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = (CheckBox)view.findViewById(R.id.cbContinue);

        this.textMode = textMode;
        this.onCompleteMode = onCompleteMode;
        this.originalSound = originalSound;
        this.continueReading = continueReading;

        // Any textMode other than 1 or 2 checks the both-languages button.
        int textModeId = (textMode == 1? R.id.rbEn :(
                textMode == 2? R.id.rbZh :
                        R.id.rbENZH));
        rgText.check(textModeId);
        // Any onCompleteMode other than 1 or 2 checks Stop.
        int completeId = (onCompleteMode == 1? R.id.rbRecycle: (
                onCompleteMode == 2? R.id.rbPlayNext :
                        R.id.rbStop
        ));
        rgComplete.check(completeId);
        rgVoice.check(originalSound? R.id.rbOrigin: R.id.rbRecord);

        cbContinue.setChecked(continueReading);

        // Attached after the initial check calls, so those calls do not fire it; an out-of-range
        // input such as textMode 7 therefore stays 7 in the field until the user picks a button.
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbEn) {
                    VideoSettingsDialog.this.textMode = 1;
                } else if (checkedId == R.id.rbZh) {
                    VideoSettingsDialog.this.textMode = 2;
                } else {
                    VideoSettingsDialog.this.textMode = 0;
                }
            }
        });

        rgComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
               if(checkedId == R.id.rbRecycle){
                   VideoSettingsDialog.this.onCompleteMode = 1;
               }else if(checkedId == R.id.rbPlayNext){
                   VideoSettingsDialog.this.onCompleteMode = 2;
               }else{
                   VideoSettingsDialog.this.onCompleteMode = 0;
               }
            }
        });

        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rbOrigin){
                    VideoSettingsDialog.this.originalSound = true;
                }else{
                    VideoSettingsDialog.this.originalSound = false;
                }
            }
        });

        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VideoSettingsDialog.this.continueReading = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btOK){
            // Goes through the application context to reach the app-wide YSMJFiles store; apply
            // writes in the background instead of blocking the click.
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("VideoShowTextMode", textMode);
            edit.putInt("OnCompleteMode", onCompleteMode);
            edit.putBoolean("VideoOriginalSound", originalSound);
            edit.putBoolean("VideoReadTextContinue", continueReading);
            edit.apply();

        ((videoMain$6$1) listener).onSettingsResult(1, textMode, originalSound,
                continueReading, onCompleteMode);

        dialog.dismiss();
        }
        // Cancel reaches this branch directly; it reports result 0 with zeroed settings only while
        // the dialog is still showing, and writes no preferences.
        if(dialog != null && dialog.isShowing()){
            ((videoMain$6$1) listener).onSettingsResult(0, 0, false,
                    false, 0);
            dialog.dismiss();
        }
    }
}
