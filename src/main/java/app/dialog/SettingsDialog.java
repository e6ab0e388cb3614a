/*
 * Lets the user toggle letter sound and word animation, starting from the values passed in. Each
 * switch copies its state into a public field as it changes. The OK button writes both fields to
 * the YSMJFiles shared preferences and closes the dialog, while cancel only closes it. The view
 * and the dialog are created but not joined or shown here, so the caller does that through the
 * public fields.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordetor.mjgzyytbx.R;

public class SettingsDialog implements View.OnClickListener {
    public final Context context;
    public final View view;
    public final Dialog dialog;
    /**
     * These fields track the switches as they change, so after cancel they still hold any toggled
     * values even though nothing was saved.
     */
    public boolean letterSound;
    public boolean wordAnimate;

    public SettingsDialog(Context context, boolean letterSound, boolean wordAnimate) {
        this.context = context;

        view = View.inflate(context, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button ok = view.findViewById(R.id.btOK);
        Button cancel = view.findViewById(R.id.btCancel);

        Switch swletter = view.findViewById(R.id.swLetterSound);
        Switch swword = view.findViewById(R.id.swWordAnimate);

        this.letterSound = letterSound;
        this.wordAnimate = wordAnimate;
        swletter.setChecked(letterSound);
        swword.setChecked(wordAnimate);

        swletter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SettingsDialog.this.letterSound = b;
            }
        });

        swword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SettingsDialog.this.wordAnimate = b;
            }
        });

        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btOK) {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("YSMJFiles",
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean("HBLetterSound", letterSound);
            editor.putBoolean("HBWordAnimate", wordAnimate);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
            dialog.dismiss();
        }
        // This check runs for both buttons, but after OK the dialog is already dismissed, so in
        // practice it only closes the dialog on cancel.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
