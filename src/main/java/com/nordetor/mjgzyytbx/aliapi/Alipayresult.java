/*
 * Shows the outcome of an Alipay payment on its single button and then returns to the Advert
 * screen. A RESULT extra of "9000" starts a 5-second countdown; when it ends, the server is
 * queried with "12", and onTaskFinished turns the trade status into success or failure text. Any
 * other RESULT leads straight to returnAfterDelay. That method finishes every activity and starts
 * Advert, and it stamps lastRetryTime, which the button uses to ignore taps within 3 seconds. A
 * saved flag of 1, set when the user accepts the optional success dialog and opens the app market,
 * makes onResume return automatically.
 */
package com.nordetor.mjgzyytbx.aliapi;

import app.dialog.CommonDialog;
import app.media.ApiRequestTask;
import app.util.CommonUtils;
import app.util.AppUtils;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.Advert;

import org.json.JSONArray;
import org.json.JSONException;

public class Alipayresult extends AppCompatActivity implements ApiRequestTask.TaskListener
{
    /**
     * Sent as the "hasadv" extra when starting Advert.
     */
    public static final int NO_FLAG = 0;

    public Button backButton;
    public CountDownTimer countDownTimer;
    /**
     * Time of the last scheduled return; taps within 3000 ms of it are ignored.
     */
    public long lastRetryTime;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alipayresult);

        backButton = findViewById(R.id.ButtonBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // E.g. with a return scheduled at 10000 ms, a tap at 12000 (2000 elapsed) is
                // ignored and a tap at 13500 (3500 elapsed) proceeds.
                if ((System.currentTimeMillis() - lastRetryTime) > 3000L)
                {
                    String buttonText = backButton.getText().toString();
                    // Taps act only on the two failure texts set in onCreate and onTaskFinished;
                    // countdown and success texts are ignored, so these strings must stay
                    // identical.
                    if (buttonText.equals("支付失败，正在返回。如未能返回请点击。")
                            || buttonText.equals("支付出现问题，请稍后再试，点击返回。"))
                    {
                        returnAfterDelay(1000);
                    }
                }
            }
        });

        countDownTimer = null;
        // "9000" is the same Alipay success status that Alifind checks.
        String status = getIntent().getStringExtra("RESULT");
        if (TextUtils.equals(status, "9000"))
        {
            backButton.setText("正在支付，请稍候......");
            // Ticks every 1000 ms for 5000 ms; the shown seconds are truncated, e.g. 4987 ms left
            // displays 4.
            countDownTimer = new CountDownTimer(5000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    String text = AppUtils.concatWithInt("正在确认支付，请稍候（", (int)(millisUntilFinished / 1000), "）秒，不要退出本页面。");
                    backButton.setText(text);
                }

                @Override
                public void onFinish()
                {
                    ApiRequestTask apiRequestTask = new ApiRequestTask(Alipayresult.this);
                    // Queries with "12" when the countdown ends; the reply arrives in the funcId
                    // 12 branch of onTaskFinished.
                    apiRequestTask.queryAliPay(String.valueOf(12));
                }
            }.start();
        }
        else
        {
            backButton.setText("支付失败，正在返回。如未能返回请点击。");
            returnAfterDelay(1000);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancelling stops onFinish from sending a query after the activity is destroyed.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //返回标记已设置时延时返回
        if (CommonUtils.getShouldGoAdvert(this) == 1)
            returnAfterDelay(500);
    }

    //延时返回
    public final void returnAfterDelay(int timeDelay)
    {
        // new Handler() uses the calling thread's looper, the main thread for every caller here.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Clears the activity stack before Advert starts, so this screen and the payment
                // flow are gone.
                MainApp.app.finishAllActivities();
                Intent intent = new Intent(getApplicationContext(), Advert.class);
                intent.putExtra("hasadv", NO_FLAG);
                startActivity(intent);
            }
        }, timeDelay);
        // Stamped when the return is scheduled, not when it runs, so the 3-second tap guard starts
        // immediately.
        lastRetryTime = System.currentTimeMillis();
    }

    @Override
    public void onTaskStarted(String taskName)
    {

    }

    @Override
    public void onTaskProgress(String msg, int newProgress, int progressTotal)
    {

    }

    @Override
    public void onTaskCancelled(String resourceUrl)
    {

    }

    @Override
    public void onTaskFinished(ApiRequestTask apiRequestTask, ApiRequestTask.TaskResult taskResult)
    {
        JSONArray jsonArray;
        int funcId;
        String text;
        if (TextUtils.isEmpty(taskResult.json))
        {
            text = "服务器数据为空。";
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        try
        {
            jsonArray = new JSONArray(taskResult.json);
        }
        catch (JSONException e)
        {
            text = "解析数据错误。";
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // On a non-zero status the server's own message in element 1 is shown.
        if (jsonArray.optInt(0, -1) != 0)
        {
            text = jsonArray.optString(1, "");
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        funcId = jsonArray.optInt(2, 0);
        if (funcId == 12)
        {
            // Payload element 4 holds trade status, info flag, dialog title and dialog text, in
            // that order.
            JSONArray resultArray = jsonArray.optJSONArray(4);
            String tradeStatus = resultArray.optString(0, "");
            final int infoId = resultArray.optInt(1, 0);
            final String infoTitle = resultArray.optString(2, "");
            final String infoText = resultArray.optString(3, "");
            // Any of the three status strings counts as a completed payment.
            if (tradeStatus.equals("TRADE_SUCCESS") || tradeStatus.equals("TRADE_FINISHED") || tradeStatus.equals("SUCCESS"))
            {
                backButton.setText("支付成功，正在返回。如未能返回请点击。");
                // The dialog appears only when the info flag is 1 and both title and text are
                // non-empty; otherwise the screen returns after one second.
                if (infoId == 1 && !TextUtils.isEmpty(infoTitle) && !TextUtils.isEmpty(infoText))
                {
                    CommonDialog mjDialog = new CommonDialog(this, infoTitle, infoText,
                        CommonDialog.ButtonMode.OK_CANCEL, new CommonDialog.DialogActionListener()
                        {
                            @Override
                            public void onButtonClick(Dialog dialog, int buttonId, Object tagData)
                            {
                                // Button id 1 saves flag 1 and opens the market, leaving onResume
                                // to return later; any other button returns after one second.
                                if(buttonId == 1)
                                {
                                    CommonUtils.saveShouldGoAdvert(Alipayresult.this, 1);
                                    CommonUtils.openAppMarket(Alipayresult.this);
                                }
                                else
                                {
                                    returnAfterDelay(1000);
                                }
                            }

                            @Override
                            public void onCancelled(Dialog dialog, Object tagData)
                            {
                                returnAfterDelay(1000);
                            }

                            // Nothing to do here, because clicks and cancel already schedule the
                            // return.
                            @Override
                            public void onDismissed(Dialog dialog, int buttonId, Object tagData)
                            {

                            }
                        }, false, true, null);
                    mjDialog.show();
                }
                else
                {
                    returnAfterDelay(1000);
                }
            }
            else
            {
                backButton.setText("支付出现问题，请稍后再试，点击返回。");
                //允许立即点击返回
                lastRetryTime = System.currentTimeMillis() - 3000L;
            }
        }
        else
        {
            // Replies carrying any funcid other than 12 end here.
            text = "服务器获取数据错误。";
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }
}
