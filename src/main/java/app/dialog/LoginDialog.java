/*
 * Builds and shows the login prompt: the constructor inflates one layout, fills the welcome,
 * policy and children's-privacy texts, and wires the login, cancel and code-login handlers, while
 * show() later attaches that view to the dialog window and sizes it. Both login handlers require
 * the agreement box to be ticked unless reLogin is set, write a fresh random value into
 * MainApp.settings.wxState, then branch on the checked radio button. The inner LinkSpan turns
 * tapped policy words into server fetches whose JSON replies open the matching HTML dialog. The
 * caller's context must be an Activity, and for the WeChat code-login path also an
 * ApiRequestTask.TaskListener, or the casts below throw.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.aliapi.Alifind;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.util.AppUtils;
import app.media.ApiRequestTask;
import app.util.CommonUtils;

/**
 * 登录对话框。
 */
public class LoginDialog {
    /**
     * Kept as a field so the non-static LinkSpan can reach resources, show toasts and open dialogs
     * through the outer instance.
     */
    public Context context;
    public final Dialog dialog;
    public final View view;
    public final RadioGroup radioGroup;
    public final TextView codeLoginText;

    /**
     * message fills tvInfo. reLogin hides the agreement checkbox, skips the agreement test in both
     * login handlers, prefixes wxState with ReLogin instead of FakeLogin, and stops Cancel from
     * exiting the app. The view is only built here and is not attached until show().
     */
    @SuppressLint("InflateParams")
    public LoginDialog(final Context context, final String message, final boolean reLogin) {
        this.context = context;

        dialog = new Dialog(context, R.style.DialogTools);
        // Inflated with a null parent, hence the lint suppression; the real size is applied later
        // by show() through setLayout.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);

        radioGroup = view.findViewById(R.id.rgLogintype);
        final CheckBox cbAgree = view.findViewById(R.id.cbAgree);

        final TextView tvWelcome = view.findViewById(R.id.tvWelcome);
        tvWelcome.setText(AppUtils.startBuilder("欢迎使用")
                .append(context.getString(R.string.app_name)).append("。").toString());

        final TextView tvPolicy = view.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);
        // The span ranges are character indexes into this exact string: 8 to 12 covers 用户协议 and 13
        // to 17 covers 隐私政策. Changing the wording means recomputing them.
        final SpannableString ssPolicy = new SpannableString("您可以阅读完整版用户协议和隐私政策。");
        ssPolicy.setSpan(new StyleSpan(Typeface.BOLD), 8, 8 + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssPolicy.setSpan(new StyleSpan(Typeface.BOLD), 13, 13 + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Type 1 fetches the user agreement and type 2 the privacy policy; each range carries both
        // a bold span and a link span.
        ssPolicy.setSpan(new LinkSpan(1), 8, 8 + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssPolicy.setSpan(new LinkSpan(2), 13, 13 + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(ssPolicy);
        // LinkMovementMethod is what routes taps to ClickableSpan.onClick, and the transparent
        // highlight hides the press tint.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        final TextView tvKids = view.findViewById(R.id.tvKids);
        tvKids.getPaint().setAntiAlias(true);
        final SpannableString ssKids = new SpannableString("更多儿童信息保护的内容，详见儿童隐私保护指引。");
        // Offsets 14 to 22 cover the eight characters 儿童隐私保护指引 just before the final full stop;
        // link type 3 opens the children's guide.
        ssKids.setSpan(new StyleSpan(Typeface.BOLD), 14, 14 + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssKids.setSpan(new LinkSpan(3), 14, 14 + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvKids.setText(ssKids);
        tvKids.setMovementMethod(LinkMovementMethod.getInstance());
        tvKids.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        Button btLogin = view.findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreement gate. A re-login skips it because the checkbox is hidden in that case,
                // as set at the end of the constructor.
                if (reLogin || cbAgree.isChecked()) {
                    // Produces, for example, FakeLogin followed by 8 random alphanumerics. Each
                    // attempt therefore writes a new value before the login activity starts.
                    MainApp.settings.wxState =
                            (reLogin ? "ReLogin" : "FakeLogin") + CommonUtils.randomAlphaNumeric(8);
                    // Request codes 12 and 13 let the hosting Activity's onActivityResult tell
                    // which provider returned. The cast throws if context is not an Activity.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        Intent intent = new Intent(context, WXEntryActivity.class);
                        ((Activity) context).startActivityForResult(intent, 12);
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        Intent intent = new Intent(context, Alifind.class);
                        ((Activity) context).startActivityForResult(intent, 13);
                    } else {
                        Toast.makeText(context, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        // With no provider chosen it returns before the dismiss step, so the
                        // dialog stays open for another try.
                        return;
                    }
                    // The isShowing guard avoids dismissing a dialog that was never shown.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btCancel = view.findViewById(R.id.btCancel);
        btCancel.setText("取消");
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // On a first login, cancelling quits the app; on a re-login it only closes the
                // dialog.
                if (!reLogin) {
                    MainApp.exitApp();
                }
            }
        });

        TextView tvInfo = view.findViewById(R.id.tvInfo);
        tvInfo.setText(message);

        codeLoginText = view.findViewById(R.id.tvCodeLogin);
        // Starts invisible and is shown only while the WeChat radio button is checked, through the
        // listener below.
        codeLoginText.setVisibility(View.INVISIBLE);
        codeLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same agreement gate and wxState stamping as the login button, but it requests a
                // code login instead of starting an activity.
                if (reLogin || cbAgree.isChecked()) {
                    MainApp.settings.wxState =
                            (reLogin ? "ReLogin" : "FakeLogin") + CommonUtils.randomAlphaNumeric(8);
                    if (radioGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        // 调用后端接口，获取登录二维码。
                        ApiRequestTask task = new ApiRequestTask((ApiRequestTask.TaskListener) context);
                        final String funcId = String.valueOf(95);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("funcid", funcId);
                        task.addSignedParams(params);

                        // The task is fully configured before executeOnExecutor hands it to the
                        // shared cachedExecutor.
                        task.requestType = 1;
                        task.url = "https://api.example/v3/WXpay/qrcode";
                        task.executeOnExecutor(ApiRequestTask.cachedExecutor);
                    } else if (radioGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        // Alipay code login opens a separate dialog built with four null
                        // arguments; this login dialog is then dismissed below.
                        AlipayLoginDialog alipayDialog = new AlipayLoginDialog(context,
                                null, null, null, null);
                        alipayDialog.show();
                    } else {
                        Toast.makeText(context, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbWX) {
                    // 微信。
                    codeLoginText.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the link's layout space, so the dialog
                    // height does not change when the choice is toggled.
                    codeLoginText.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The checkbox is hidden on re-login, which matches the handlers that skip the checkbox
        // test when reLogin is true.
        if (reLogin) {
            cbAgree.setVisibility(View.GONE);
        } else {
            cbAgree.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the window content to the view on each call. Width is 90% of MainApp.screenWidth, e.g.
     * 972 px on a 1080 px screen, and height wraps content. The dialog is not cancelable, so Back
     * cannot close it and only the two buttons dismiss it.
     */
    public void show() {
        if (dialog == null) {
            return;
        }
        // Returns without showing anything when the dialog has no window.
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setContentView(view);
        int widthPx = (int) (MainApp.screenWidth * 0.90);
        int heightPx = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(widthPx, heightPx);
        dialog.setCancelable(false);
        //设置昏暗度为0.7
        dialog.getWindow().setDimAmount(0.7f);
        dialog.show();
    }

    // 链接自定义类
    public class LinkSpan extends ClickableSpan {
        public final int type;

        public LinkSpan(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View widget) {
            // Each branch calls fetchHtmlFile with a request code and a file name from string
            // resources, then parses the reply in its own listener. The three listeners differ
            // only in the code they expect back (102, 101 or 108) and the dialog class they open.
            if (type == 1) {
                // 获取用户许可协议。
                ApiRequestTask task = new ApiRequestTask(new ApiRequestTask.TaskListener() {
                    @Override
                    public void onTaskStarted(String requestCode) {
                    }

                    @Override
                    public void onTaskProgress(String requestCode, int current, int total) {
                    }

                    @Override
                    public void onTaskCancelled(String requestCode) {
                    }

                    @Override
                    public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult taskResult) {
                        // The reply is read as a JSON array: index 0 is the error code, 1 the
                        // message, 2 the echoed request code, and 4 a nested array whose first
                        // item is the HTML. An empty json stops here with a toast.
                        if (TextUtils.isEmpty(taskResult.json)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(taskResult.json);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }

                        // A missing errcode defaults to -1, so a reply without it shows the
                        // message toast instead of continuing.
                        int errcode = jsonArray.optInt(0, -1);
                        final String errmsg = jsonArray.optString(1, "");
                        if (errcode != 0) {
                            Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int requestCode = jsonArray.optInt(2, 0);
                        // If the task left filePath empty, it is filled with errmsg. filePath must
                        // be non-null at this point, or equals throws.
                        if (taskResult.filePath.equals("")) {
                            taskResult.filePath = errmsg;
                        }

                        JSONArray resultArray = jsonArray.optJSONArray(4);
                        // The dialog opens only when the echoed code equals the one sent (102) and
                        // index 4 is an array. Otherwise the tap ends with no feedback.
                        if (requestCode == 102 && resultArray != null) {
                            final String htmlStr = resultArray.optString(0, "");
                            final LicenseDialog licenseDialog = new LicenseDialog(context, htmlStr);
                            licenseDialog.show();
                        }
                    }
                });
                task.fetchHtmlFile(String.valueOf(102), context.getString(R.string.license_file));
            } else if (type == 2) {
                // 获取隐私政策。
                ApiRequestTask task = new ApiRequestTask(new ApiRequestTask.TaskListener() {
                    @Override
                    public void onTaskStarted(String requestCode) {
                    }

                    @Override
                    public void onTaskProgress(String requestCode, int current, int total) {
                    }

                    @Override
                    public void onTaskCancelled(String requestCode) {
                    }

                    @Override
                    public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult taskResult) {
                        if (TextUtils.isEmpty(taskResult.json)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(taskResult.json);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }

                        int errcode = jsonArray.optInt(0, -1);
                        final String errmsg = jsonArray.optString(1, "");
                        if (errcode != 0) {
                            Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int requestCode = jsonArray.optInt(2, 0);
                        if (taskResult.filePath.equals("")) {
                            taskResult.filePath = errmsg;
                        }

                        JSONArray resultArray = jsonArray.optJSONArray(4);
                        // Same handling as the agreement branch, but it expects code 101 and opens
                        // PolicyDialog2.
                        if (requestCode == 101 && resultArray != null) {
                            final String htmlStr = resultArray.optString(0, "");
                            final PolicyDialog2 licenseDialog = new PolicyDialog2(context, htmlStr);
                            licenseDialog.show();
                        }
                    }
                });
                task.fetchHtmlFile(String.valueOf(101), context.getString(R.string.policy_file));
            } else if (type == 3) {
                // 获取儿童保护指引。
                ApiRequestTask task = new ApiRequestTask(new ApiRequestTask.TaskListener() {
                    @Override
                    public void onTaskStarted(String requestCode) {
                    }

                    @Override
                    public void onTaskProgress(String requestCode, int current, int total) {
                    }

                    @Override
                    public void onTaskCancelled(String requestCode) {
                    }

                    @Override
                    public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult taskResult) {
                        if (TextUtils.isEmpty(taskResult.json)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(taskResult.json);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }

                        int errcode = jsonArray.optInt(0, -1);
                        final String errmsg = jsonArray.optString(1, "");
                        if (errcode != 0) {
                            Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int requestCode = jsonArray.optInt(2, 0);
                        if (taskResult.filePath.equals("")) {
                            taskResult.filePath = errmsg;
                        }

                        JSONArray resultArray = jsonArray.optJSONArray(4);
                        // Same handling again with code 108, opening PolicyDialog.
                        if (requestCode == 108 && resultArray != null) {
                            final String htmlStr = resultArray.optString(0, "");
                            final PolicyDialog kidsDialog = new PolicyDialog(context, htmlStr);
                            kidsDialog.show();
                        }
                    }
                });
                task.fetchHtmlFile(String.valueOf(108), context.getString(R.string.kids_file));
            } else {
                return;
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(context.getResources().getColor(R.color.colorLink));
            //设置下划线
            ds.setUnderlineText(true);
        }
    }
}
