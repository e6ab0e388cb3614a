/*
 * Shows one payment QR code per provider, WeChat and Alipay, and then checks whether the customer
 * has paid. onCreate sends two signed requests that carry the sale price from the intent and shows
 * placeholder text. onAuthData receives every reply by action code: codes 47 and 48 draw a QR
 * bitmap and store a pay URL, and codes 9 and 12 report a payment status. Each completion button's
 * own text records its state: the first click starts a status query, and any later click goes back
 * to the Advert screen.
 */
package com.nordetor.mjgzyytbx.qcode;

import app.media.ApiRequestTask;
import app.dialog.CommonDialog;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.login.Advert;

import java.util.HashMap;

import org.json.JSONArray;

public class Qcodepay extends BaseActivity {
    public static final int UNSET_CODE = 0;

    // 微信支付 UI
    public ImageView wxQrImage;   // 用于放显示二维码
    public Button wxCompleteButton;
    public TextView wxCodeText;
    /**
     * Set from element 2 of the action 47 reply, before that reply's success check, so a failed
     * reply still stores it; until then it is null and the WeChat button ignores clicks.
     */
    public String wxPayUrl;

    // 支付宝 UI
    public ImageView aliQrImage;   // 用于显示
    public Button aliCompleteButton;
    public TextView aliCodeText;
    /**
     * Filled from the action 48 reply just as wxPayUrl is, and read only by AliCompleteListener.
     */
    public String aliPayUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcodepay);
        // 获取二维码
        Intent intent = getIntent();
        // The same value goes into both requests unchanged; getStringExtra gives null when the
        // starting intent lacks the extra.
        String agreePrice = intent.getStringExtra("saleprice");
        // 微信
        {
            ApiRequestTask task = new ApiRequestTask(this);
            // funcid 47 is the action number that onAuthData handles as the WeChat code reply; the
            // Alipay request below uses 48 the same way.
            HashMap<String, String> params = AppUtils.createMap("funcid", String.valueOf(47));
            AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, params, "bookid", "marketid", "E");
            params.put("saleprice", agreePrice);
            params.put("deviceid", MainApp.deviceId);  // 上传设备ID到服务器
            task.addSignedParams(params);
            task.requestType = 1;
            task.url = "https://api.shop.example/v3/WXpay/getpaycode";
            task.executeOnExecutor(ApiRequestTask.cachedExecutor);
        }

        // 支付宝
        {
            ApiRequestTask task = new ApiRequestTask(this);
            HashMap<String, String> params = AppUtils.createMap("funcid", String.valueOf(48));
            AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, params, "bookid", "marketid", "E");
            params.put("saleprice", agreePrice);
            params.put("deviceid", MainApp.deviceId);  // 上传设备ID到服务器
            task.addSignedParams(params);
            task.requestType = 1;
            task.url = "https://api.shop.example/v3/ALIpay/getpaycode";
            task.executeOnExecutor(ApiRequestTask.cachedExecutor);
        }

        wxQrImage = (ImageView)findViewById(R.id.ivWXCode);
        aliQrImage = (ImageView)findViewById(R.id.ivALICode);

        wxCompleteButton = (Button)findViewById(R.id.btWXComplete);
        aliCompleteButton = (Button)findViewById(R.id.btAliComplete);
        wxCodeText = (TextView)findViewById(R.id.tvWXCode);
        aliCodeText = (TextView)findViewById(R.id.tvALICode);

        // 构建微信部分：
        wxCompleteButton.setText("完成支付后请点击确认");
        wxCompleteButton.setOnClickListener(new WxCompleteListener());

        aliCompleteButton.setText("完成支付后请点击确认");
        aliCompleteButton.setOnClickListener(new AliCompleteListener());

        // 二维码生成前先隐藏
        wxQrImage.setVisibility(View.INVISIBLE);
        aliQrImage.setVisibility(View.INVISIBLE);
        wxCodeText.setText("正在生成付款码");
        aliCodeText.setText("正在生成付款码");
    }

    /**
     * Posts to a Handler bound to the calling thread's Looper; after time milliseconds it finishes
     * all activities through MainApp.app and starts Advert with hasadv 0. Every call posts a
     * separate delayed run.
     */
    public final void returnToAdvertLater(int time){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // 关闭所有界面回到广告界面
                MainApp.app.finishAllActivities();
                Intent intent = new Intent(Qcodepay.this.getApplicationContext(), Advert.class);
                intent.putExtra("hasadv", 0);
                Qcodepay.this.startActivity(intent);
            }
        }, time);
    }
    @Override
    public void onResume() {
        super.onResume();

        // The flag is saved as 1 just before the app market opens from a success dialog; when the
        // user comes back, this resume sees it and leaves after 500 ms.
        if (CommonUtils.getShouldGoAdvert(this) == 1) {  // 如果需要回到主界面
            this.returnToAdvertLater(500);
        }
    }

    // *******************************************************************
    // ** 事件处理

    @Override
    public void onAuthData(int action, final String message, JSONArray data,
                           String msginfo, byte[] binary) {
        // Shared by both success dialogs below.
        CommonDialog.ButtonMode oks = CommonDialog.ButtonMode.OK_CANCEL;
        if (action == 47) {  // 微信获取付款码
            // Reply layout: [0] int code, [1] message, [2] pay URL, [3] QR content. The code only
            // counts as a success when it is 0 and the message equals "success" in any letter
            // case; for example, code 0 with "SUCCESS" passes, but code 1 returns quietly.
            int returnCode = data.optInt(0, -1);
            String returnMessage = data.optString(1, "");
            this.wxPayUrl = data.optString(2, "");
            String codeUrl = data.optString(3, ""); // 用于生成二维码的内容
            if (returnCode != 0 || !returnMessage.equalsIgnoreCase("success")) { // 未取到二维码
                return;
            }

            Bitmap logoBitmap = CommonUtils.drawableToBitmap(this, R.drawable.ic_wechatg
                    , 400, 400, true);
            // The WeChat logo is drawn to 400x400 and placed on a 400x400 QR code of codeUrl, in
            // black on a transparent background.
            Bitmap bitmap = CommonUtils.createQrCodeBitmap(codeUrl, 400, 400, "UTF-8", "H", "1",
                    getResources().getColor(R.color.colorBlack),
                    getResources().getColor(android.R.color.transparent), logoBitmap, 0.2f);
            wxQrImage.setImageBitmap(bitmap);
            wxQrImage.setVisibility(View.VISIBLE);
            wxCodeText.setText("微信扫码付款");
        } else if(action == 9) {  // 微信轮询付款结果
            // Reply layout: [0] status, [1] show flag, [2] title, [3] content. Only the exact
            // string "SUCCESS" counts. Any other status changes the button text, so the next click
            // goes back to Advert and does not query again.
            String returnCode = data.optString(0, "");
            int isShow = data.optInt(1, 0);
            String showTitle = data.optString(2, "");
            String showContent = data.optString(3, "");
            if(!returnCode.equals("SUCCESS")) {  // 尚未付款成功
                wxCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
                return;
            }
            // 付款成功
            wxCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
            // 显示结果
            if (isShow == 1 && !TextUtils.isEmpty(showTitle) && !TextUtils.isEmpty(showContent)) {  // 需要显示
                CommonDialog dialog = new CommonDialog(this, showTitle, showContent
                        , oks,
                        new CommonDialog.DialogActionListener() {
                            @Override
                            public void onDismissed(Dialog dialog, int id, Object tag) {
                            }

                            @Override
                            public void onButtonClick(Dialog dialog, int buttonid, Object tag) {
                                // Button id 1 saves the return flag and opens the app market
                                // without scheduling a return. The return happens later through
                                // onResume, and any other button returns after one second.
                                if (buttonid == 1) {  // 确认
                                    CommonUtils.saveShouldGoAdvert(Qcodepay.this, 1);  // 需要返回主界面
                                    CommonUtils.openAppMarket(Qcodepay.this);
                                } else {  // 其他按钮
                                    returnToAdvertLater(1000);
                                }
                            }
                            @Override
                            public void onCancelled(Dialog dialog, Object tag) {  // 取消
                                returnToAdvertLater(1000);
                            }
                        }, false, true, null);
                dialog.show();
                return;
            }
            returnToAdvertLater(1000);
        } else if(action == 12) {  // 支付宝轮询付款结果
            String returnCode = data.optString(0, "");
            int isShow = data.optInt(1, 0);
            String showTitle = data.optString(2, "");
            String showContent = data.optString(3, "");
            // For Alipay, any of three statuses counts as paid: "TRADE_SUCCESS", "TRADE_FINISHED"
            // or "SUCCESS".
            if(!returnCode.equals("TRADE_SUCCESS") && !returnCode.equals("TRADE_FINISHED")
                    && !returnCode.equals("SUCCESS")) {  // 尚未付款成功
                aliCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
                return;
            }
            // 付款成功
            aliCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
            // 显示结果
            if (isShow == 1 && !TextUtils.isEmpty(showTitle) && !TextUtils.isEmpty(showContent)) {  // 需要显示
                CommonDialog dialog = new CommonDialog(this, showTitle, showContent
                        , oks,
                        new CommonDialog.DialogActionListener() {
                            @Override
                            public void onDismissed(Dialog dialog, int id, Object tag) {
                            }

                            @Override
                            public void onButtonClick(Dialog dialog, int buttonid, Object tag) {
                                if (buttonid == 1) {  // 确认
                                    CommonUtils.saveShouldGoAdvert(Qcodepay.this, 1);  // 需要返回主界面
                                    CommonUtils.openAppMarket(Qcodepay.this);
                                } else {  // 其他按钮
                                    returnToAdvertLater(1000);
                                }
                            }
                            @Override
                            public void onCancelled(Dialog dialog, Object tag) {  // 取消
                                returnToAdvertLater(1000);
                            }
                        }, false, true, null);
                dialog.show();
                return;
            }
            returnToAdvertLater(1000);
        } else if(action == 48) {  // 支付宝获取付款码
            // Same reply layout and success rule as action 47, but the results go to the Alipay
            // fields and views.
            int returnCode = data.optInt(0, -1);
            String returnMessage = data.optString(1, "");
            this.aliPayUrl = data.optString(2, "");
            String codeUrl = data.optString(3, ""); // 用于生成二维码的内容
            if (returnCode != 0 || !returnMessage.equalsIgnoreCase("success")) { // 未取到二维码
                return;
            }

            Bitmap logoBitmap = CommonUtils.drawableToBitmap(this, R.drawable.ic_alig
                    , 400, 400, true);
            Bitmap bitmap = CommonUtils.createQrCodeBitmap(codeUrl, 400, 400, "UTF-8", "H", "1",
                    getResources().getColor(R.color.colorBlack),
                    getResources().getColor(android.R.color.transparent), logoBitmap, 0.2f);
            aliQrImage.setImageBitmap(bitmap);
            aliQrImage.setVisibility(View.VISIBLE);
            aliCodeText.setText("支付宝扫码付款");
        }
    }

    // **********************************************************************
    // ** 内部类

    public class WxCompleteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button completeButton = (Button)v;
            // A button still showing the initial text means no query has replied yet. Once a
            // status reply rewrites the text, the else branch runs on the next click.
            if(completeButton.getText().toString().equals("完成支付后请点击确认")) {  // 提交支付完成
                if(wxPayUrl == null || wxPayUrl.length() == 0) {
                    return;
                }
                // MainApp.settings.tradeNo is global and shared with the Alipay listener, so the
                // provider clicked last decides its value.
                MainApp.settings.tradeNo = wxPayUrl;  // 存入URL
                //调用查询方法
                ApiRequestTask task = new ApiRequestTask(Qcodepay.this);
                // The reply to this query comes back to onAuthData as action 9.
                task.queryWxPay(String.valueOf(9));
            } else {  // 返回
                // Reached after any status reply has changed the button text, whether the payment
                // succeeded or failed.
                returnToAdvertLater(500);
            }
        }

    }
    public class AliCompleteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button completeButton = (Button)v;
            if(completeButton.getText().toString().equals("完成支付后请点击确认")) {  // 提交支付完成
                if(aliPayUrl == null || aliPayUrl.length() == 0) {
                    return;
                }
                // This writes the same global tradeNo as the WeChat listener, here set to the
                // Alipay pay URL.
                MainApp.settings.tradeNo = aliPayUrl;  // 存入URL
                //调用查询方法
                ApiRequestTask task = new ApiRequestTask(Qcodepay.this);
                // The reply is handled in onAuthData under action 12.
                task.queryAliPay(String.valueOf(12));
            } else {  // 返回
                // A 500 ms delay, shorter than the 1000 ms used after a status reply.
                returnToAdvertLater(500);
            }
        }

    }
}
