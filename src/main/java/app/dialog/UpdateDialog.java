package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.SplashActivity;
import com.nordetor.mjgzyytbx.login.SplashActivity.SplashListener;

public class UpdateDialog {
    public final View view;
    public final Dialog dialog;
    public final Context context;
    public final SplashActivity.SplashListener listener;

    @SuppressLint("InflateParams")
    public UpdateDialog(Context context, String detail, int updateType, SplashActivity.SplashListener listener){
        this.listener = listener;
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        dialog = new Dialog(context, R.style.DialogTools);

        TextView details = view.findViewById(R.id.tvDetail);
        // Html.fromHtml parses the detail string, so its tags render as formatting and links
        // rather than as raw text.
        details.setText(Html.fromHtml(detail));

        // Runs once, after the first layout. Details taller than 60% of MainApp.screenHeight are
        // capped there and made scrollable. For example, with 2000 the cap is 1200.
        details.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                details.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int realHeight = details.getMeasuredHeight();
                int maxHeight = (int) (MainApp.screenHeight * 0.6);
                if(realHeight > maxHeight) {
                    details.setHeight(maxHeight);
                    details.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });

        Button btOK = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);
        Button btMarket = view.findViewById(R.id.btMarket);

        // With type 2, OK and the market button are the only choices left.
        if(updateType == 2){
            btCancel.setVisibility(View.GONE);
        }
        btCancel.setText("取消");
        btOK.setVisibility(View.VISIBLE);

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting only while showing means a repeat tap after dismissal does not send a
                // second result.
                if(dialog.isShowing()) {
                    dialog.dismiss();
                    ((SplashListener) listener).onUpdateResult(true);
                }
            }
        });

        //从应用市场进行更新
        btMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the running app's own package name, so the link targets this app's store
                // page.
                String appPkg = UpdateDialog.this.context.getPackageName();
                try {
                    Uri uri = Uri.parse("market://details?id=" + appPkg);
                    //Uri.parse是解析字符串返回一个Uri
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK is needed because context may not be an Activity, and starting an
                    // activity from a non-Activity context requires it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpdateDialog.this.context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(UpdateDialog.this.context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                    ((SplashListener) listener).onUpdateResult(false);
                }
            }
        });

        TextView tvCompany = view.findViewById(R.id.tvCompany);
        tvCompany.setText("示例软件工作室");
        TextView tvCopyRight = view.findViewById(R.id.tvCopyright);
        tvCopyRight.setText("CopyRight© 2020-2023 ICP备00000000号");
    }

    public void show() {
        dialog.setContentView(view);
        // The width is 88% of MainApp.screenWidth, so 1080 gives 950 (950.4 truncated by the int
        // cast), and the height wraps the content.
        dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only OK or Cancel may close it: a forced update (type 2) has no way round.
        dialog.setCancelable(false);
        dialog.show();
    }

}
