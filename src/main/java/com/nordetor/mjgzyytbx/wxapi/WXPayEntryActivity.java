/*
 * Receives WeChat Pay results, shows each outcome as the text of one button, and returns the user
 * by finishing every activity and opening Advert. A payment reported as successful is confirmed by
 * a delayed server query. Its reply, in onTaskFinished, decides between success, an optional
 * reminder dialog that can open the app market, and a failure message. Errors and cancellations
 * return after one second. payStartTime and the button text together decide when a tap retries the
 * return.
 */
package com.nordetor.mjgzyytbx.wxapi;

import app.dialog.CommonDialog;
import app.media.ApiRequestTask;
import app.util.CommonUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.Advert;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, ApiRequestTask.TaskListener {

	public static final int DEFAULT_CODE = 0;

	public IWXAPI wxApi;
	public Button backButton;
	/**
	 * The time the last return was scheduled; a tap retries only more than 3000 ms later. It
	 * starts at 0, so the first check passes on time alone.
	 */
	public long payStartTime;

	/**
	 * Each call posts another delayed return on a new Handler, and payStartTime is stamped when
	 * the return is scheduled, not when it runs.
	 */
	public final void returnAfterDelay(int delay) {
		Handler handler = new Handler();
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MainApp.app.finishAllActivities();
				Intent intent = new Intent(getApplicationContext(), Advert.class);
		        intent.putExtra("hasadv", 0);
		        startActivity(intent);
			}
		}, delay);
		
		payStartTime = System.currentTimeMillis();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpay_result);
		
		backButton = findViewById(R.id.ButtonBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	long c = System.currentTimeMillis();
		    	// Retries only after 3000 ms and only while one of the exact result texts that offer
		    	// a manual return is shown.
		    	if (c - payStartTime > 3000 && (backButton.getText().toString().equals("支付失败，正在返回。如未能返回请点击。") || backButton.getText().toString().equals("支付取消，正在返回。如未能返回请点击。") || backButton.getText().toString().equals("支付成功，正在返回。如未能返回请点击。") || backButton.getText().toString().equals("支付出现问题，请稍后再试，点击返回。"))) {
		    		returnAfterDelay(1000);
				}
			}
		});
    	
		wxApi = WXAPIFactory.createWXAPI(this, MainApp.sessionKey);
		// The SDK reads the launching intent and calls onResp with the payment result.
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5：微信支付回调
		if (resp.getType() == 5) {
			
	    	// Only errCodes 0, -1 and -2 act; any other code leaves the text unchanged and
	    	// schedules nothing.
	    	switch (resp.errCode) {
	    	
	    	case 0: // PAY_SUCCESS:
	    		backButton.setText("正在支付，请稍候......");
	    		new Handler().postDelayed(new Runnable() { // 延迟确认
	    				@Override
	    	      		public void run() {
				            ApiRequestTask task = new ApiRequestTask(WXPayEntryActivity.this);
				            // Tag 9 is the only request code onTaskFinished accepts.
				            task.queryWxPay(String.valueOf(9));
	    	      		}
	    			}, 1000);
	    		break;
	    		
	    	case -1: // PAY_ERROR:
	    		backButton.setText("支付失败，正在返回。如未能返回请点击。");
	    		returnAfterDelay(1000);
	    		break;
	    		
	    	case -2: // PAY_CANCELLED:
	    		backButton.setText("支付取消，正在返回。如未能返回请点击。");
	    		returnAfterDelay(1000);
	    		break;
	    	}
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // The reminder dialog sets this to 1 just before opening the app market, so coming back
	    // from the market triggers the return after 500 ms.
	    if (CommonUtils.getShouldGoAdvert(this) == 1) {
	    	returnAfterDelay(500);
	    }
	}



	@Override
	public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult result) {
		if (TextUtils.isEmpty(result.json)) {
			Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
			return;
		}
		
		JSONArray json;

		try {
			json = new JSONArray(result.json);
		} catch (JSONException e) {
			Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
		
		int rescode = json.optInt(0, -1);
		
		// On failure the server message at index 1 is shown; if it is absent, the toast is empty.
		if (rescode != 0) {
			String msg = json.optString(1, "");
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		int requestCode = json.optInt(2, 0);
		
		// 9：支付结果查询请求
		if (requestCode == 9) {
			// Index 4 holds the status, remind flag, dialog text and dialog title; only the status
			// "SUCCESS" counts as paid.
			JSONArray vipStatus = json.optJSONArray(4);
			final String vipStr = vipStatus.optString(0, "");
			int remindRate = vipStatus.optInt(1, 0);
			String remindDialogInfo = vipStatus.optString(2, "");
			String remindDialogTitle = vipStatus.optString(3, "");
			
			if (vipStr.equals("SUCCESS")) {
				backButton.setText("支付成功，正在返回。如未能返回请点击。");
				// The dialog appears only when the flag is 1 and both strings are non-empty;
				// otherwise the return starts right away.
				if (remindRate == 1 && !TextUtils.isEmpty(remindDialogInfo) && !TextUtils.isEmpty(remindDialogTitle)) {
					CommonDialog dialog = new CommonDialog(this, remindDialogInfo, remindDialogTitle, CommonDialog.ButtonMode.OK_CANCEL, new CommonDialog.DialogActionListener() {
						
						@Override
						public void onDismissed(Dialog dlg, int result, Object extraParam) {
						}
						
						@Override
						public void onCancelled(Dialog dlg, Object extraParam) {
							returnAfterDelay(1000);
						}
						
						@Override
						public void onButtonClick(Dialog dlg, int which, Object extraParam) {
							// Button 1 records the flag that onResume reads and opens the market;
							// any other button or a cancel returns after 1000 ms, while a plain
							// dismissal does nothing.
							if (which == 1) {
								CommonUtils.saveShouldGoAdvert(WXPayEntryActivity.this, 1);
								CommonUtils.openAppMarket(WXPayEntryActivity.this);
							} else {
								returnAfterDelay(1000);
							}
						}
					}, false, true, null);
					
					dialog.show();
				} else {
					returnAfterDelay(1000);
				}
			} else {
				backButton.setText("支付出现问题，请稍后再试，点击返回。");
				// Backdates the start by 3000 ms so the retry gate opens at once: a tap 1 ms later
				// gives 3001 > 3000.
				payStartTime = System.currentTimeMillis() - 3000;
			}
		} else {
			Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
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
