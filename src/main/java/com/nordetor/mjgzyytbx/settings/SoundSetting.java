/*
 * Shows the sound and auto-advance settings as three switches and two seek bars, and keeps them in
 * step with the shared MainApp.settings object and the private preferences file "YSMJFiles".
 * onViewCreated first copies the current settings into the widgets and only then attaches
 * listeners, so filling in the starting values writes nothing back. After that, each listener
 * updates its in-memory field and saves the same value under its own preference key with apply().
 */
package com.nordetor.mjgzyytbx.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import app.phonetic.fragment.PhoneticFragment;

import java.util.Locale;

/**
 * Fragment whose view comes from fragment_soundsetting; all of its behavior is wired up in
 * onViewCreated.
 */
public class SoundSetting extends PhoneticFragment {

    @Override
    public View onCreateView(
                             LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        text = "SoundSetting";
        return inflater.inflate(R.layout.fragment_soundsetting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(
                "系统设置", "使用设置");

        final Switch swSound = rootView.findViewById(R.id.swSound);
        final Switch swLetterSound = rootView.findViewById(R.id.swLetterSound);
        final Switch swAutoNext = rootView.findViewById(R.id.swAutonext);
        final SeekBar sbInterval = rootView.findViewById(R.id.sbInterval);
        final SeekBar sbRepeat = rootView.findViewById(R.id.sbRepeat);
        final TextView tvInterval = rootView.findViewById(R.id.tvInterval);
        final TextView tvRepeat = rootView.findViewById(R.id.tvRepeat);

        // The switches take their state from the in-memory settings, not from the preferences
        // file, so they show whatever MainApp.settings holds at this moment.
        swSound.setChecked(MainApp.settings.soundOn);
        swLetterSound.setChecked(MainApp.settings.letterSound);
        swAutoNext.setChecked(MainApp.settings.autoNext);

        // The interval bar runs from 0 to 8 and is used directly as seconds. The repeat bar runs
        // from 0 to 4 and is shifted by one to give 1 to 5 repeats.
        sbInterval.setMax(8);
        sbRepeat.setMax(4);

        // setProgress clamps to 0..8, but the label prints the stored value unchanged. A stored
        // interval of 10 would put the bar at 8 while the text shows 10.
        sbInterval.setProgress(MainApp.settings.autoNextInterval);
        tvInterval.setText(String.format(Locale.CHINESE,"读音间隔：%d秒", MainApp.settings.autoNextInterval));

        // The stored repeat count becomes a bar position by subtracting one, so a count of 3 puts
        // the thumb at 2.
        sbRepeat.setProgress(MainApp.settings.autoNextRepeat-1);
        tvRepeat.setText(String.format(Locale.CHINESE,"重复次数：%d次", MainApp.settings.autoNextRepeat));

        // soundOn is set before playClick, so the click sound plays as feedback only when sound is
        // turned on; turning it off plays nothing from this handler.
        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                MainApp.settings.soundOn = checked;

                // apply() updates the preference in memory at once and writes it to disk in the
                // background; soundOn is stored under the key OpenAudio.
                SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("YSMJFiles",
                        Context.MODE_PRIVATE).edit();

                edit.putBoolean("OpenAudio", checked);
                edit.apply();

                if (checked) // 打开按钮音
                    activity.playClick();
            }
        });
        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Unlike the sound switch, this handler plays the click before saving, whatever
                // the new value is.
                activity.playClick();
                MainApp.settings.letterSound = checked;

                SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("YSMJFiles",
                        Context.MODE_PRIVATE).edit();

                edit.putBoolean("LetterSound", checked);
                edit.apply();
            }
        });
        swAutoNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                activity.playClick();
                MainApp.settings.autoNext = checked;

                SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("YSMJFiles",
                        Context.MODE_PRIVATE).edit();

                edit.putBoolean("AutoNext", checked);
                edit.apply();
            }
        });
        // onProgressChanged ignores fromUser and fires on every step of a drag, so each position
        // passed through is shown and saved; the progress is stored as the interval in seconds.
        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String str = String.format(Locale.CHINESE,"读音间隔：%d秒",progress);
                tvInterval.setText(str);
                MainApp.settings.autoNextInterval = progress;

                SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("YSMJFiles",
                        Context.MODE_PRIVATE).edit();

                edit.putInt("AutoNextInterval", progress);
                edit.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns the bar position into a repeat count before both the label and the saved
                // value, so position 4 becomes 5 repeats. This matches the minus one applied when
                // the bar was filled.
                progress++;
                String str = String.format(Locale.CHINESE,"重复次数：%d次",progress);
                tvRepeat.setText(str);
                MainApp.settings.autoNextRepeat = progress;

                SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("YSMJFiles",
                        Context.MODE_PRIVATE).edit();

                edit.putInt("AutoNextRepeat", progress);
                edit.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }
}
