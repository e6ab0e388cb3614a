/*
 * Handles WeChat Open SDK callbacks for login and sharing, and shows a WeChat authorization screen
 * unless the stored state marks a share. onCreate registers the static API under
 * MainApp.sessionKey and builds the screen. It then passes the launching intent to the SDK, and
 * onNewIntent does the same for later intents, so results reach onResp. A successful login whose
 * returned state matches MainApp.settings.wxState either hands back to the caller ("FakeLogin")
 * or, for "ReLogin", starts a server lookup whose reply arrives in onTaskFinished.
 */
package com.nordetor.mjgzyytbx.wxapi;

import app.dialog.PayBookDialog;
import app.feature.core.login.WxLoginClickListener;
import app.media.ApiRequestTask;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.SplashActivity;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, ApiRequestTask.TaskListener {

	/**
	 * Static and shared across instances; each onCreate replaces it with a new instance registered
	 * under MainApp.sessionKey.
	 */
	public static IWXAPI wxApi;

	/**
	 * Non-null only between onResume and onPause, so onPause's null check keeps it from being
	 * unregistered twice.
	 */
	public BroadcastReceiver receiver;
	public Button loginButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, MainApp.sessionKey, true);
		wxApi.registerApp(MainApp.sessionKey);
		setContentView(R.layout.activity_wxentry);
		ConstraintLayout wxEntryContainer = findViewById(R.id.container);

		//如果是去分享，则隐藏微信登陆界面
		if (MainApp.settings.wxState.contains("Share")) {
			wxEntryContainer.setVisibility(View.GONE);
		} else {
			wxEntryContainer.setVisibility(View.VISIBLE);
		}

		loginButton = wxEntryContainer.findViewById(R.id.btLogin);
		ImageView wxImageView = wxEntryContainer.findViewById(R.id.ivWX);
		
		setTitle("登录");
		
		TextView TextView = wxEntryContainer.findViewById(R.id.tvPrivatePolicy);
		TextView.getPaint().setAntiAlias(true);//抗锯齿
		String strClick = "不同意跳转到微信授权（点此返回）";
		SpannableString ssb = new SpannableString(strClick);
		// Offsets 11 to 15 (end exclusive) cover the four characters 点此返回 just before the closing
		// parenthesis, so editing strClick means recomputing both spans.
		ssb.setSpan(new StyleSpan(Typeface.ITALIC), 11, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new FinishSpan(), 11, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView.setText(ssb);
		TextView.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
		TextView.setHighlightColor(getResources().getColor(android.R.color.transparent));//设置点击后的颜色为透明

		loginButton.setImeActionLabel("微信账号授权", 6);

		loginButton.setOnClickListener(new WxLoginClickListener(this));

		Drawable icon = getResources().getDrawable(R.drawable.ic_wechatw);
		// Moves the icon 24 px right (left 24, right dp36 + 24) while keeping it dp36 wide and
		// tall.
		icon.setBounds(24, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp36) + 24, getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
		loginButton.setCompoundDrawables(icon, null, null, null);
		loginButton.setEnabled(true);
		loginButton.setText("微信账号授权");
		wxImageView.setVisibility(View.VISIBLE);

		TextView llMore =  wxEntryContainer.findViewById(R.id.tvBottom);
		llMore.setText("经典英语儿歌");
		Drawable drawable = getResources().getDrawable(R.drawable.logo_bar);
		drawable.setBounds(0, 0, 36, 36);
		llMore.setCompoundDrawables(drawable, null, null, null);

		// Runs after the views are set up, so onResp can act on a response carried by the launch
		// intent; any exception is only logged.
		try {
			Intent intent = getIntent();
			wxApi.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class FinishSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			WXEntryActivity.this.finish();
		}
		
		@Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }

	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent first so getIntent returns the newest delivery, then the SDK dispatches it.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		switch (baseReq.getType()) {
		
		}
	}

	@Override
	public void onResp(BaseResp baseResp) {
        // Any errCode other than ERR_OK is ignored, with no message, and the activity stays open.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
     		switch (baseResp.getType()) {
            case 2:
                // 分享
                Toast.makeText(WXEntryActivity.this, "微信分享成功。", Toast.LENGTH_SHORT).show();
                this.finish();
                break;
            case 1:
                // 授权登录
                SendAuth.Resp sendAuth = (SendAuth.Resp) baseResp;
            	String wxState = sendAuth.state;
            	String wxCode = sendAuth.code;

				// A state mismatch stops here without finishing, so the authorization screen stays
				// for another attempt.
				if (!wxState.equals(MainApp.settings.wxState)) {
					Toast.makeText(WXEntryActivity.this, "微信验证失败。", Toast.LENGTH_SHORT).show();
					return;
				}

				//假登陆页面
            	if (wxState.contains("FakeLogin")) {
					// Returns RESULT_OK to the starting activity with an intent naming
					// SplashActivity, and skips the server call.
					Intent intent = new Intent();
					intent.setClass(this, SplashActivity.class);
					this.setResult(Activity.RESULT_OK, intent);
					this.finish();
            		return;
				}
            	
            	// Only "ReLogin" states query the server; any other matching state reaches break
            	// with no action.
            	boolean isGetInfo = wxState.contains("ReLogin");
            	
        		if (isGetInfo) {
    				ApiRequestTask task = new ApiRequestTask(this);
    				// onTaskFinished accepts only a reply whose index 2 equals 93, the value sent
    				// here.
    				task.findWxPay(String.valueOf(93), wxCode);
                }
                break;
     		}
        }
	}

	 @Override
	 public void onResume() {
	   super.onResume();
	   
		// A new receiver on each resume registers the app with the SDK again whenever the refresh
		// broadcast arrives.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				wxApi.registerApp(MainApp.sessionKey);
			}
		};
		
		registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
      }
	 
	 @Override
	public void onPause() {
		 super.onPause();
		 if (receiver != null) {
			 this.unregisterReceiver(receiver);
			 receiver = null;
		 }
	 }

	@Override
	public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult result) {
		// The reply is a JSON array: index 0 is the status (missing counts as -1, a failure),
		// index 2 the request tag and index 4 the data given to PayBookDialog.
		if (TextUtils.isEmpty(result.json)) {
			Toast.makeText(WXEntryActivity.this, "服务器数据为空。", Toast.LENGTH_LONG).show();
			return;
		}

		JSONArray json;

		try {
			json = new JSONArray(result.json);
		} catch (JSONException e) {
			Toast.makeText(WXEntryActivity.this, "解析数据错误。", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}

		int rescode = json.optInt(0, -1);

		if (rescode != 0) {
			Toast.makeText(WXEntryActivity.this, "未找到您的付费信息，请确认您选择的课本是否正确。", Toast.LENGTH_LONG).show();
			return;
		}

		int requestCode = json.optInt(2, 0);

		// 93：授权登录后的查询请求
		if (requestCode == 93) {
			// The dialog opens on MainActivity, looked up by class name in MainApp.activities;
			// this activity finishes whether or not it was found.
			MainActivity activity = (MainActivity) MainApp.activities.get("com.nordetor.mjgzyytbx.main.MainActivity");
			if (activity != null) {
				PayBookDialog dlg = new PayBookDialog(activity, json.optJSONArray(4));
				dlg.show();
			}
			this.finish();
		} else {
			Toast.makeText(WXEntryActivity.this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
			return;
		}
	}

	@Override
	public void onTaskCancelled(String response) {
	}

	@Override
	public void onTaskProgress(String response, int current, int total) {
	}

	@Override
	public void onTaskStarted(String response) {
	}
}
