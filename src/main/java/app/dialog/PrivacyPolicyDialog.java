/*
 * Builds a modal consent dialog with a welcome title, an info message and tappable policy links,
 * then turns the user's choice into either a callback or an app exit. The constructor inflates the
 * layout and wires every view, but nothing appears until show() attaches the view, sizes the
 * window and displays it. The agree and reject buttons only close the dialog, and the dismiss
 * listener then picks the outcome from the shared userChoice field. Each link is a PolicyLinkSpan
 * whose type selects a file code to request through ApiRequestTask; a matching reply opens a
 * viewer dialog on the returned path.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import app.media.ApiRequestTask;
import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 此类为隐私政策 dialog。
 */
public class PrivacyPolicyDialog {
    public final Context context;
    public final Dialog dialog;
    public final View rootView;
    public final DismissListener listener;
    /**
     * Holds 0 until the agree button sets it to 1; the dismiss listener reads it to choose between
     * the callback and exiting the app.
     */
    public int userChoice;

    public interface DismissListener {
        // 用户同意后回调
        void onMissionOK();
    }

    @SuppressLint("InflateParams")
    public PrivacyPolicyDialog(Context context, String infoMessage, DismissListener listener) {
        this.context = context;
        this.listener = listener;
        this.userChoice = 0;
        this.dialog = new Dialog(context, R.style.DialogTools);
        // Inflated with a null parent, so the layout's root parameters are not applied here;
        // show() sets the window content and size instead.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);

        // 标题
        TextView tvWelcome = rootView.findViewById(R.id.tvWelcome);
        String welcomeStr = AppUtils.startBuilder("欢迎使用")
                .append(context.getString(R.string.app_name))
                .append("。")
                .toString();
        tvWelcome.setText(welcomeStr);

        // 用户协议和隐私
        TextView tvPolicy = rootView.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);
        CharSequence policyInfo1 = "您可以阅读完整版用户协议和隐私政策。";
        SpannableString spannableString1 = new SpannableString(policyInfo1);
        // Character offsets into policyInfo1: 8 to 12 covers the four characters of 用户协议 and 13 to
        // 17 covers 隐私政策, leaving the final full stop at 17 outside either span.
        spannableString1.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString1.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Link spans share the bold ranges exactly, so the styled text is also the clickable text:
        // type 1 sits on the user agreement and type 2 on the privacy policy.
        spannableString1.setSpan(new PolicyLinkSpan(1), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString1.setSpan(new PolicyLinkSpan(2), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(spannableString1);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans,
        // and the links would draw but never fire.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent)); // 设置点击后的颜色为透明

        // 儿童个人信息保护指引
        TextView tvKids = rootView.findViewById(R.id.tvKids);
        tvKids.getPaint().setAntiAlias(true);
        CharSequence policyInfo2 = "更多儿童信息保护的内容，详见儿童隐私保护指引。";
        SpannableString spannableString2 = new SpannableString(policyInfo2);
        // Offsets 14 to 22 in policyInfo2 cover the eight characters of 儿童隐私保护指引, ending just
        // before the closing full stop at 22.
        spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString2.setSpan(new PolicyLinkSpan(3), 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvKids.setText(spannableString2);
        tvKids.setMovementMethod(LinkMovementMethod.getInstance());
        tvKids.setHighlightColor(context.getResources().getColor(android.R.color.transparent)); // 设置点击后的颜色为透明

        // 同意
        Button btAgree = rootView.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss() because dismissing runs the dismiss listener at once, and
                // that listener reads userChoice to decide the outcome.
                userChoice = 1;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        //取消
        Button btReject = rootView.findViewById(R.id.btReject);
        btReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing also runs the dismiss listener, which sees userChoice still at 0 and
                // so takes its exit branch when a listener was given.
                if (dialog.isShowing()) dialog.dismiss();
                MainApp.exitApp();
            }
        });

        // 提示信息
        TextView tvInfo = rootView.findViewById(R.id.tvInfo);
        tvInfo.setText(infoMessage);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // With a null listener, closing the dialog neither calls back nor exits, whichever
                // button was pressed.
                if (listener != null) {
                    if (userChoice == 1) listener.onMissionOK();
                    else MainApp.exitApp();
                }
            }
        });
    }

    public void show() {
        // Returns quietly when the dialog has no window, so none of the window setup runs and
        // nothing is shown.
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        // The view is set on the window here rather than in the constructor, so the layout call
        // below sizes this content.
        dialog.getWindow().setContentView(rootView);
        // Width is 90% of the screen, height fits the content.
        dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
        // Not cancelable: only Agree or Reject closes it.
        dialog.setCancelable(false);
        // Darkens the content behind the dialog to 70 percent.
        dialog.getWindow().setDimAmount(0.7f);
        dialog.show();
    }

    /**
     * Inner class, so every span reads the outer context to build toasts, tasks and viewer
     * dialogs; type is expected to be 1, 2 or 3, and any other value makes a click do nothing.
     */
    public class PolicyLinkSpan extends ClickableSpan {
        public final int type;

        public PolicyLinkSpan(int type) {
            super();
            this.type = type;
        }

        /**
         * Each type requests its own file code and opens a dialog only when the response echoes
         * that code: type 1 uses 102 and LicenseDialog, type 2 uses 101 and PolicyDialog2, type
         * 3 uses 108 and PolicyDialog.
         */
        @Override
        public void onClick(View view) {
            ApiRequestTask task = null;

            if (type == 1) {
                task = new ApiRequestTask(new ApiRequestTask.TaskListener() {
                    @Override
                    public void onTaskStarted(String message) {

                    }

                    @Override
                    public void onTaskProgress(String message, int currentProgress, int maxProgress) {
                    }

                    @Override
                    public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult result) {
                        // An empty or null reply stops here with a toast, before any parsing.
                        if (TextUtils.isEmpty(result.json)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray jsonItems = null;
                        int status, fileType;
                        String message;

                        try {
                            jsonItems = new JSONArray(result.json);
                        } catch (JSONException ex) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                            return;
                        }

                        // The reply is a JSON array: index 0 is the status, 1 a message, 2 the
                        // file code and 4 a nested array whose first item is the path; index 3 is
                        // not read. A missing status defaults to -1 and so counts as a failure.
                        status = jsonItems.optInt(0, -1);
                        message = jsonItems.optString(1, "");

                        // Any non-zero status shows the server's message; for example [5, "busy"]
                        // toasts "busy" and stops.
                        if (status != 0) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        fileType = jsonItems.optInt(2, 0);
                        // An empty filePath on the task result is replaced by the message, so the
                        // result carries a path even when the request left it blank.
                        if (result.filePath.equals("")) result.filePath = message;
                        jsonItems = jsonItems.optJSONArray(4);

                        // A reply that parses with status 0 but names a code other than 102 ends
                        // silently, without a toast or a dialog. For example, [0, "ok", 102, x,
                        // ["a.html"]] opens LicenseDialog on "a.html".
                        if (fileType == 102) {
                            // A missing or non-array item at index 4 ends the callback without
                            // showing anything.
                            if (jsonItems == null) return;
                            String filePath = jsonItems.optString(0, "");
                            LicenseDialog dialog = new LicenseDialog(context, filePath);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onTaskCancelled(String message) {

                    }
                });
                // The request carries the code as a string together with the file name from
                // resources; the reply arrives later in onTaskFinished.
                task.fetchHtmlFile(String.valueOf(102), context.getString(R.string.license_file));
            } else if (type == 2) {
                task = new ApiRequestTask(new ApiRequestTask.TaskListener() {
                    @Override
                    public void onTaskStarted(String message) {

                    }

                    @Override
                    public void onTaskProgress(String message, int currentProgress, int maxProgress) {
                    }

                    @Override
                    public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult result) {
                        if (TextUtils.isEmpty(result.json)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray jsonItems = null;
                        int status, fileType;
                        String message;

                        try {
                            jsonItems = new JSONArray(result.json);
                        } catch (JSONException ex) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                            return;
                        }

                        status = jsonItems.optInt(0, -1);
                        message = jsonItems.optString(1, "");

                        if (status != 0) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        fileType = jsonItems.optInt(2, 0);
                        if (result.filePath.equals("")) result.filePath = message;
                        jsonItems = jsonItems.optJSONArray(4);

                        // Same checks as the type 1 branch, but only code 101 opens PolicyDialog2.
                        if (fileType == 101) {
                            if (jsonItems == null) return;
                            String filePath = jsonItems.optString(0, "");
                            PolicyDialog2 dialog = new PolicyDialog2(context, filePath);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onTaskCancelled(String message) {

                    }
                });
                // Requests code 101 with the policy file name from resources.
                task.fetchHtmlFile(String.valueOf(101), context.getString(R.string.policy_file));
            } else if (type == 3) {
                task = new ApiRequestTask(new ApiRequestTask.TaskListener() {
                    @Override
                    public void onTaskStarted(String message) {

                    }

                    @Override
                    public void onTaskProgress(String message, int currentProgress, int maxProgress) {
                    }

                    @Override
                    public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult result) {
                        if (TextUtils.isEmpty(result.json)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONArray jsonItems = null;
                        int status, fileType;
                        String message;

                        try {
                            jsonItems = new JSONArray(result.json);
                        } catch (JSONException ex) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                            return;
                        }

                        status = jsonItems.optInt(0, -1);
                        message = jsonItems.optString(1, "");

                        if (status != 0) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        fileType = jsonItems.optInt(2, 0);
                        if (result.filePath.equals("")) result.filePath = message;
                        jsonItems = jsonItems.optJSONArray(4);

                        // Same checks again, but only code 108 opens PolicyDialog.
                        if (fileType == 108) {
                            if (jsonItems == null) return;
                            String filePath = jsonItems.optString(0, "");
                            PolicyDialog dialog = new PolicyDialog(context, filePath);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onTaskCancelled(String message) {

                    }
                });
                // Requests code 108 with the kids file name from resources.
                task.fetchHtmlFile(String.valueOf(108), context.getString(R.string.kids_file));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The super call applies the default link styling first; the colour and underline set
            // after it then replace those defaults for every span of this class.
            super.updateDrawState(ds);
            int color = context.getResources().getColor(R.color.colorLink);
            ds.setColor(color);
            ds.setUnderlineText(true);  // 是否有下划线
        }
    }
}
