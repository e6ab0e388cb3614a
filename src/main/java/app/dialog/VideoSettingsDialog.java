/*
 * The constructor copies the four starting values into fields and checks the matching radio
 * buttons and checkbox. It then attaches change listeners that rewrite those fields as the user
 * edits. Both buttons route to onClick, where the video flag chooses which key set is saved and
 * reported.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.video.videoMain;

/**
 * Edits four playback settings and writes them to the "YSMJFiles" preferences only when OK is
 * pressed. The fields track edits to the playback options. OK saves them to preferences and
 * reports them; Cancel reports zeros. Two variants: the sentence patterns' (Pattern* keys, no
 * play-next) and the videos' (its listener is videoMain's: Video* keys, play-next shown).
 */
public class VideoSettingsDialog implements View.OnClickListener {
    public final Context context;
    public final Dialog dialog;
    public final View view;
    public final VideoSettingsListener listener;
    //显示内容
    public int textMode;        //0=表示外语+中文翻译，1=显示外语，2=显示中文
    //原音录音
    public boolean originalSound;      //false=录音，true=原音
    public int completeMode;           //1=循环播放，2=播放下一个，0=停止
    public boolean continueReading;    //连续阅读开关
    /** The video variant: the listener is videoMain's. */
    public final boolean video;

    public VideoSettingsDialog(Context context, VideoSettingsListener targetListener,
                               int mode1, boolean flag1, boolean flag2, int mode2) {
        this.context = context;
        listener = targetListener;
        view = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button confirmButton = view.findViewById(R.id.btOK);
        Button cancelButton = view.findViewById(R.id.btCancel);
        RadioGroup textGroup = view.findViewById(R.id.rgText);
        RadioGroup soundGroup = view.findViewById(R.id.rgVoice);
        RadioGroup completionGroup = view.findViewById(R.id.rgOnComplete);
        CheckBox continueCheckBox = view.findViewById(R.id.cbContinue);
        RadioButton playNextButton = view.findViewById(R.id.rbPlayNext);
        video = targetListener instanceof videoMain.SettingsResultListener;
        // rbPlayNext is hidden in the pattern variant, but completeMode 2 still checks it, so that
        // value is kept unless the user picks another option.
        playNextButton.setVisibility(video ? View.VISIBLE : View.GONE);
        // Any textMode other than 1 or 2 checks rbENZH; for example, 5 shows rbENZH but the field
        // keeps 5 until the user picks an option.
        int checkedId = R.id.rbENZH;
        textMode = mode1;
        completeMode = mode2;
        originalSound = flag1;
        continueReading = flag2;
        if (textMode == 1) {
            checkedId = R.id.rbEn;
        } else if (textMode == 2) {
            checkedId = R.id.rbZh;
        }
        textGroup.check(checkedId);

        // Any completeMode other than 1 or 2, such as -1, checks rbStop, while the field keeps its
        // original value.
        if (completeMode == 1) {
            checkedId = R.id.rbRecycle;
            completionGroup.check(checkedId);
        } else if (completeMode == 2) {
            checkedId = R.id.rbPlayNext;
            completionGroup.check(checkedId);
        } else {
            checkedId = R.id.rbStop;

            completionGroup.check(checkedId);
        }
        // The recorded-voice option is checked unless originalSound is true.
        checkedId = R.id.rbRecord;

        if (originalSound) {
            checkedId = R.id.rbOrigin;
        }
        soundGroup.check(checkedId);

        continueCheckBox.setChecked(continueReading);

        // The listeners are attached after the initial check() calls, so seeding the widgets
        // doesn't run them; the fields already hold the arguments.
        textGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup T, int checkedId) {
                // Maps the checked id back to a mode: rbEn gives 1, rbZh gives 2, and any other
                // id, including the -1 reported when the group is cleared, gives 0.
                textMode = checkedId == R.id.rbEn ? 1 : (checkedId == R.id.rbZh ? 2 : 0);
            }
        });

        completionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same mapping for completion: rbRecycle gives 1, rbPlayNext gives 2, anything
                // else gives 0.
                completeMode = checkedId == R.id.rbRecycle ? 1 : (checkedId == R.id.rbPlayNext ? 2 : 0);
            }
        });

        soundGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                originalSound = checkedId == R.id.rbOrigin;
            }
        });

        continueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                continueReading = isChecked;
            }
        });

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only OK writes preferences; apply() stores the values without waiting for the write to
        // finish.
        if (v.getId() == R.id.btOK) {
            SharedPreferences.Editor editor = context.getApplicationContext()
                    .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE)
                    .edit();
            if (video) {
                editor.putInt("VideoShowTextMode", textMode);
                editor.putInt("OnCompleteMode", completeMode);
                editor.putBoolean("VideoOriginalSound", originalSound);
                editor.putBoolean("VideoReadTextContinue", continueReading);
            } else {
                editor.putInt("PatternShowTextMode", this.textMode);
                editor.putInt("PatternCompleteMode", this.completeMode);
                editor.putBoolean("PatternOriginalSound", this.originalSound);
                editor.putBoolean("PatternReadTextContinue", this.continueReading);
            }
            editor.apply();
            // buttonId 1 carries the edited values; the caller gets them even though the save may
            // still be pending.
            listener.onSettingsResult(1, textMode, originalSound,
                    continueReading, completeMode);
            dialog.dismiss();
        }
        // Reached by Cancel, and after OK as well; because OK has already dismissed the dialog,
        // only a dialog that is still showing reports buttonId 0 with zeroed values.
        if (dialog != null && dialog.isShowing()) {
            listener.onSettingsResult(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }

    /**
     * buttonId is 1 for OK with the current values, or 0 for Cancel with 0, false, false and 0.
     */
    public interface VideoSettingsListener {
        void onSettingsResult(int buttonId,  int textMode, boolean originalSound,
                        boolean continueReading, int completeMode);
    }
}
