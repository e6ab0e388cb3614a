/*
 * Links the user's Alipay account through a three-step exchange. Tapping the button sends funcid
 * 43; the reply's auth string goes to AuthTask.authV2 on a worker thread, whose result comes back
 * to resultHandler as message 2 on the main thread. On success, MainApp.settings.wxState decides
 * the next step. Either the activity returns RESULT_OK, or funcid 93 is sent with the Alipay user
 * id. The reply to 93 opens PayBookDialog on MainActivity and closes this screen. Server replies
 * are JSON arrays: element 0 is status, element 2 echoes the funcid, element 4 holds the payload.
 */
package com.nordetor.mjgzyytbx.aliapi;

import app.util.AppUtils;
import app.common.base.pay.PayResult;
import app.dialog.PayBookDialog;
import app.media.ApiRequestTask;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.AuthTask;
import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.SplashActivity;
import com.nordetor.mjgzyytbx.main.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Alifind extends AppCompatActivity implements ApiRequestTask.TaskListener
{
    /**
     * Bound to the main looper, so the toast and activity calls inside run on the UI thread even
     * though the message is sent from the auth worker thread.
     */
    @SuppressLint("HandlerLeak")
    public final Handler resultHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only what 2 is handled; it matches the value set by the auth runnable in
            // onTaskFinished.
            if (msg.what == 2) //支付宝授权结果
            {
                String user_id = null;
                PayResult payResult = new PayResult((Map<String, String>) msg.obj, true);
                // Both resultStatus "9000" and resultCode "200" are required; any other
                // combination, including user cancel, shows the failure toast.
                if (TextUtils.equals(payResult.resultStatus, "9000") && TextUtils.equals(payResult.resultCode, "200"))
                {
                    // Prefixing a base URL lets Uri parse the result as a query string, e.g. a
                    // result of "success=true&user_id=123" gives user_id "123".
                    Uri uri = Uri.parse("https://app.learning.example?" + payResult.result);
                    user_id = uri.getQueryParameter("user_id");
                    // "FakeLogin" is checked first and wins if both markers are present; if
                    // neither is present the successful auth does nothing further.
                    if (MainApp.settings.wxState.contains("FakeLogin"))
                    {
                        Intent intent = new Intent();
                        intent.setClass(Alifind.this, SplashActivity.class);
                        Alifind.this.setResult(RESULT_OK, intent);
                        Alifind.this.finish();
                    }
                    else if (MainApp.settings.wxState.contains("ReLogin"))
                    {
                        ApiRequestTask apiRequestTask = new ApiRequestTask(Alifind.this);
                        // The funcid 93 request carries the extracted user id; its reply is
                        // handled by the funcId 93 branch of onTaskFinished.
                        AppUtils.submitTwoEntries(
                                "funcid", String.valueOf(93),
                                "aliuserid", user_id,
                                apiRequestTask
                        );
                        apiRequestTask.requestType = 1;
                        apiRequestTask.url = "https://app.learning.example/v3/ALIpay/findpay";
                        apiRequestTask.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
                    }
                }
                else
                {
                    Toast.makeText(Alifind.this, "支付宝未能正常授权！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alifind);

        Button btFind = findViewById(R.id.btFind);
        btFind.setText("支付宝帐号授权");
        btFind.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Step one: asks the server for the auth info string, handled by the funcId 43
                // branch of onTaskFinished.
                ApiRequestTask apiRequestTask = new ApiRequestTask(Alifind.this);
                String funcStr = String.valueOf(43);
                HashMap<String, String> taskParams = new HashMap<>();
                taskParams.put("funcid", funcStr);
                apiRequestTask.addSignedParams(taskParams);
                apiRequestTask.requestType = 1;
                apiRequestTask.url = "https://app.learning.example/v3/ALIpay/findaliauth";
                apiRequestTask.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
            }
        });
        TextView tvPrivatePolicy = findViewById(R.id.tvPrivatePolicy);
        tvPrivatePolicy.getPaint().setAntiAlias(true);//抗锯齿
        SpannableString spannableString = new SpannableString("不同意跳转到支付宝授权（点此返回）");
        StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
        // Offsets 12 to 16 (end exclusive) cover exactly the four characters "点此返回"; editing the
        // text requires moving both spans.
        spannableString.setSpan(styleSpan, 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new FinishSpan(), 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPrivatePolicy.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan never receives taps.
        tvPrivatePolicy.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        // Transparent highlight hides the background flash when the link is pressed.
        tvPrivatePolicy.setHighlightColor(getResources().getColor(android.R.color.transparent));

        TextView tvBottom = findViewById(R.id.tvBottom);
        tvBottom.setText("经典英语儿歌");
        Drawable drawable = getResources().getDrawable(R.drawable.logo_bar);
        // setCompoundDrawables uses the drawable's current bounds, unlike the WithIntrinsicBounds
        // variant, so these 36-pixel bounds decide the icon size.
        drawable.setBounds(0, 0, 36, 36);//必须设置图片大小，否则不显示
        //设置图片，0,1,2,3对应左、上、右、下
        tvBottom.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Clickable span that just finishes the activity, drawn as blue underlined text.
     */
    public class FinishSpan extends ClickableSpan
    {
        @Override
        public void onClick(@NonNull View widget)
        {
            Alifind.this.finish();
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds)
        {
            // Super sets the default link style first so the colour and underline below override
            // it.
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);//设置颜色
            ds.setUnderlineText(true);//显示下划线
        }
    }

    /**
     * Progress and cancel callbacks are not needed here and are left empty.
     */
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
        String text = null;
        int funcId;
        // An empty reply stops here before JSON parsing.
        if (TextUtils.isEmpty(taskResult.json))
        {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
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
        // A missing status element reads as -1, so it is treated like any non-zero status and
        // shows the not-found message.
        if (jsonArray.optInt(0, -1) != 0)
        {
            text = "未找到您的付费信息，请确认您选择的课本是否正确。";
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        // A missing funcid reads as 0, which matches neither branch and is ignored.
        funcId = jsonArray.optInt(2, 0);
        if (funcId == 43)
        {
            // The auth info is the first string of payload element 4.
            final String authInfo = jsonArray.optJSONArray(4).optString(0, "");
            Runnable authRaunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // authV2 blocks while the Alipay UI runs, hence the separate thread; the
                    // result map is handed back through resultHandler.
                    AuthTask authTask = new AuthTask(Alifind.this);
                    Map<String, String> result = authTask.authV2(authInfo, true);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = result;
                    resultHandler.sendMessage(msg);
                }
            };
            Thread aliFindThread = new Thread(authRaunnable);
            aliFindThread.start();
        }
        else if (funcId == 93)
        {
            // MainActivity is looked up in the MainApp.activities registry by class name. The
            // dialog is shown there because this activity finishes right after.
            MainActivity mainActivity = (MainActivity) MainApp.activities.get(MainActivity.class.getName());
            if (mainActivity != null)
            {
                new PayBookDialog(mainActivity, jsonArray.optJSONArray(4)).show();
            }
            // Finishes even when MainActivity is absent, in which case no dialog is shown.
            finish();
        }
    }
}
