/*
 * Lets the user adjust textbook playback settings: speech speed, follow-read pause, text display
 * mode, voice source, detail display and continuous reading. The constructor copies the starting
 * values into the public fields and sets each widget from them. Only then does it attach listeners
 * that write every later change back to those fields. OK saves the fields to the YSMJFiles
 * preferences and passes them to the callback with code 1, while cancel reports code 0 with zeroed
 * values and saves nothing.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.textbook.TextbookMain;

import app.util.AppUtils;

import java.util.Locale;

public class TextSettingsDialog implements View.OnClickListener{

	/**
	 * Declares no methods. onClick casts it to TextbookMain.SettingsClickListener, so any other
	 * implementation throws ClassCastException.
	 */
	public interface SettingsCallback {

	}

	public final Dialog dialog;
	public final Context context;
	public final SettingsCallback callback;
	public final View view;

	/**
	 * These hold the current selections and are updated live by the widget listeners; speed is in
	 * tenths of the displayed rate and readTime is in seconds.
	 */
	public int speed,readTime,textMode;
	public boolean originalSound, readContinue, showDetail;

	public TextSettingsDialog(Context _con, final SettingsCallback _call, int playSpeed, int readSpeed, int showMode, boolean originalMusic,
			boolean showDetail, boolean readAll) {

		context=_con;
		callback=_call;

		view= View.inflate(context, R.layout.dialog_textsettings, null);
		dialog= new Dialog(context, R.style.DialogTools);

		Button okBt=(Button)view.findViewById(R.id.btOK);
		Button exitBt=(Button)view.findViewById(R.id.btCancel);

		final SeekBar playSB=(SeekBar)view.findViewById(R.id.sbSpeed);
		final TextView playTV=(TextView)view.findViewById(R.id.tvSpeed);

		final SeekBar readSB=(SeekBar)view.findViewById(R.id.sbReadTime);
		final TextView readTV=(TextView)view.findViewById(R.id.tvReadTime);

		// This local RadioGroup shadows the textMode field, which is why the field is reached as
		// this.textMode or TextSettingsDialog.this.textMode below.
		final RadioGroup textMode=(RadioGroup)view.findViewById(R.id.rgText);
		RadioGroup voiceType=(RadioGroup)view.findViewById(R.id.rgVoice);

		CheckBox detailCB=(CheckBox)view.findViewById(R.id.cbDetail);
		CheckBox continueCB=(CheckBox)view.findViewById(R.id.cbContinue);

		this.speed=playSpeed;
		this.readTime=readSpeed;

		this.textMode=showMode;
		this.originalSound=originalMusic;

		this.showDetail=showDetail;
		this.readContinue=readAll;

		// The seek bar starts at 0 for speed 3, so speed 10 sets progress 7 and shows 1.0 with the
		// normal label, and speed 15 shows 1.5 in the 13 to 15 band.
		playSB.setProgress(speed-3);
		String speedStr=String.format(Locale.CHINESE, "语速：%.1f", (double)speed/10.0);
		playTV.setText(
				speed<6 ? AppUtils.startBuilder(speedStr).append(" 很慢").toString() :
						speed<8 ? AppUtils.startBuilder(speedStr).append(" 较慢").toString() :
								speed<10 ? AppUtils.startBuilder(speedStr).append(" 稍慢").toString() :
										speed==10 ? AppUtils.startBuilder(speedStr).append(" 正常").toString() :
												speed<13 ? AppUtils.startBuilder(speedStr).append(" 稍快").toString() :
														speed<16 ? AppUtils.startBuilder(speedStr).append(" 较快").toString() :
																AppUtils.startBuilder(speedStr).append(" 很快").toString());

		// Progress is one less than the seconds, so readTime 3 sets progress 2.
		readSB.setProgress(readTime-1);
		readTV.setText(String.format(Locale.CHINESE, "跟读预留时长：%d秒", readTime));

		// Values other than 1 and 2 select rbENZH, and the listener maps rbENZH back to 0, so a
		// starting value such as 3 is kept unless the user changes the selection.
		textMode.check(this.textMode==1 ? R.id.rbEn : this.textMode==2 ? R.id.rbZh : R.id.rbENZH);

		voiceType.check(originalSound ? R.id.rbOrigin : R.id.rbRecord);

		detailCB.setChecked(showDetail);
		continueCB.setChecked(readAll);

		// Listeners are attached after the widgets are set, so the initial setProgress and check
		// calls do not run them.
		playSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

				// This is the inverse of the setProgress mapping, and the label thresholds repeat
				// those in the constructor, so both places must be changed together.
				speed =progress+3;
				String speedStr=String.format(Locale.CHINESE, "语速：%.1f", (double)speed/10.0);
				playTV.setText(
						speed<6 ? AppUtils.startBuilder(speedStr).append(" 很慢").toString() :
								speed<8 ? AppUtils.startBuilder(speedStr).append(" 较慢").toString() :
										speed<10 ? AppUtils.startBuilder(speedStr).append(" 稍慢").toString() :
												speed==10 ? AppUtils.startBuilder(speedStr).append(" 正常").toString() :
														speed<13 ? AppUtils.startBuilder(speedStr).append(" 稍快").toString() :
																speed<16 ? AppUtils.startBuilder(speedStr).append(" 较快").toString() :
																		AppUtils.startBuilder(speedStr).append(" 很快").toString());
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}

		});

		readSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

				readTime=progress+1;
				String readStr=String.format(Locale.CHINESE, "跟读预留时长：%d秒", readTime);
				readTV.setText(readStr);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}

		});

		textMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {

				TextSettingsDialog.this.textMode=
						arg1==R.id.rbEn ? 1 :
								arg1==R.id.rbZh ? 2 :
										0;
			}

		});

		voiceType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {

				originalSound =arg1==R.id.rbOrigin;
			}

		});

		detailCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

				TextSettingsDialog.this.showDetail =isChecked;
			}

		});

		continueCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

				readContinue =isChecked;
			}

		});

		okBt.setOnClickListener(this);
		exitBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if(v.getId()==R.id.btOK){

			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so the click handler does not block on storage.
			SharedPreferences.Editor editor=context.getApplicationContext()
					.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();

			editor.putInt("TextSpeed", speed);
			editor.putInt("ReadTime", readTime);

			editor.putInt("ShowTextMode", textMode);
			editor.putBoolean("OriginalSound", originalSound);

			editor.putBoolean("ShowTextDetail", showDetail);
			editor.putBoolean("ReadTextContinue", readContinue);

			editor.apply();

			((TextbookMain.SettingsClickListener) callback).onSettingsChanged(1, speed, readTime, textMode, originalSound, showDetail, readContinue);
			// The callback runs before dismiss, with code 1 and the six saved values in the same
			// order as the preference writes.
			dialog.dismiss();

		}

		// Every click reaches this check, OK included; while the dialog is still showing, it
		// reports code 0 with zeroed values and then dismisses the dialog.
		if(dialog!=null && dialog.isShowing()){

			((TextbookMain.SettingsClickListener) callback).onSettingsChanged(0, 0, 0, 0, false, false, false);
			dialog.dismiss();
		}

	}

}
