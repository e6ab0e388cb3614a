/*
 * Edits four reading options in a dialog: letter sound, auto next, the auto-next interval and the
 * repeat count, saving them only when OK is pressed. The constructor copies the current values
 * from MainApp.settings into fields, shows them on two switches and two seek bars, and listeners
 * update the fields as the controls change. On OK the fields are written back to MainApp.settings
 * and to shared preferences, and the dialog closes. Cancel only closes it, leaving the shared
 * settings untouched.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import app.settings.UserPrefs;

import java.util.Locale;

public class WordSettingsDialog implements View.OnClickListener {
    public final Context context;
    public final View dialogView;
    public final Dialog dialog;

    /**
     * Working copies of the settings; only the OK branch of onClick publishes them.
     */
    public boolean letterSound;
    public boolean autoNext;
    public int autoNextInterval;
    public int autoNextRepeat;

    public WordSettingsDialog(Context context) {
        this.context = context;

        View dialogView = View.inflate(context, R.layout.dialog_wordsettings, null);
        this.dialogView = dialogView;
        this.dialog = new Dialog(context, R.style.DialogTools);

        Button btOK = dialogView.findViewById(R.id.btOK);
        Button btCancel = dialogView.findViewById(R.id.btCancel);
        Switch swLetterSound = dialogView.findViewById(R.id.swLetterSound);
        Switch swAutonext = dialogView.findViewById(R.id.swAutonext);
        SeekBar sbInterval = dialogView.findViewById(R.id.sbInterval);
        SeekBar sbRepeat = dialogView.findViewById(R.id.sbRepeat);
        TextView tvInterval = dialogView.findViewById(R.id.tvInterval);
        TextView tvRepeat = dialogView.findViewById(R.id.tvRepeat);

        UserPrefs settings = MainApp.settings;
        this.letterSound = settings.letterSound;
        this.autoNext = settings.autoNext;
        this.autoNextInterval = settings.autoNextInterval;
        this.autoNextRepeat = settings.autoNextRepeat;

        swLetterSound.setChecked(this.letterSound);
        swAutonext.setChecked(this.autoNext);

        // The interval bar runs from 0 to 8 seconds, and the repeat bar from 0 to 4, which stands
        // for 1 to 5 repetitions.
        sbInterval.setMax(8);
        sbRepeat.setMax(4);

        // Labels are filled in here because the listeners are attached only afterwards and do not
        // see these initial calls.
        sbInterval.setProgress(this.autoNextInterval);
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", this.autoNextInterval));
        // the repeat bar starts at 0 for one repetition
        sbRepeat.setProgress(this.autoNextRepeat - 1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", this.autoNextRepeat));

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                letterSound = isChecked;
            }
        });
        swAutonext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoNext = isChecked;
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and the field follow every change, including changes that do not come
                // from the user.
                String sti = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                tvInterval.setText(sti);
                autoNextInterval = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 2 is shown and stored as 3 repetitions.
                String stp = String.format(Locale.CHINESE, "重复次数：%d次", progress + 1);
                tvRepeat.setText(stp);
                autoNextRepeat = progress + 1;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    /**
     * Width is 88% of the screen, so 1000 pixels gives 880, and -2 makes the height wrap its
     * content. The dialog is not cancelable, so only the buttons close it.
     */
    public void show() {
        if (this.dialog != null && this.dialog.getWindow() != null) {
            this.dialog.getWindow().setContentView(this.dialogView);
            double f = MainApp.screenWidth * 0.88;
            this.dialog.getWindow().setLayout((int) f, -2);
            this.dialog.setCancelable(false);
            this.dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id.
        int id = v.getId();
        if (id == R.id.btOK) {
            MainApp.settings.letterSound = this.letterSound;
            MainApp.settings.autoNext = this.autoNext;
            MainApp.settings.autoNextInterval = this.autoNextInterval;
            MainApp.settings.autoNextRepeat = this.autoNextRepeat;
            // Mode 0 opens the file privately, and apply writes the four keys in the background
            // after updating the in-memory values.
            SharedPreferences sp = this.context.getApplicationContext().getSharedPreferences("YSMJFiles", 0);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("LetterSound", this.letterSound);
            edit.putBoolean("AutoNext", this.autoNext);
            edit.putInt("AutoNextInterval", this.autoNextInterval);
            edit.putInt("AutoNextRepeat", this.autoNextRepeat);
            edit.apply();
            this.dialog.dismiss();
        }

        // Runs for both buttons; after OK the dialog is already dismissed, so the isShowing check
        // skips a second dismiss.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }
}
