/*
 * Shows a login code as a QR code in a modal dialog and, once the dialog is dismissed, hands a
 * code to the callback. The constructor builds the views and listeners from the layout, and show()
 * attaches them to the window, so show() must follow construction. The close button dismisses the
 * dialog, and the dismiss listener then calls the callback once.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import app.util.CommonUtils;

/**
 * The Alipay code login of LoginDialog: shows the login code (qrText) as a QR code with the Alipay
 * logo, in the layout of QrCodeDialog, and reports through the callback when it is closed. Without
 * a code it says that none is there.
 */
public class AlipayLoginDialog {
    /**
     * Created in the constructor but given contentView only in show(), so the dialog shows nothing
     * useful before show() runs.
     */
    public final Dialog dialog;
    public final View contentView;
    public final ResultCallback callback;

    public interface ResultCallback {
        void onResult(String authCode);
    }

    /**
     * The callback later receives the authCode argument captured here, not anything read from the
     * QR scan.
     */
    @SuppressLint("InflateParams")
    public AlipayLoginDialog(Context context, String qrText, String title, String authCode, ResultCallback callback) {
        this.callback = callback;
        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_code, null);
        ProgressBar progressBar = contentView.findViewById(R.id.pbCode);
        TextView titleView = contentView.findViewById(R.id.tvTitle);
        ImageView qrCodeView = contentView.findViewById(R.id.ivQRCode);
        // The QR bitmap is built synchronously below, so the spinner is hidden from the start.
        progressBar.setVisibility(View.GONE);
        // With no qrText the image stays empty and the title argument is ignored.
        if (qrText == null) {
            titleView.setText("未能获取支付宝登录码。");
        } else {
            titleView.setText(title == null ? "请用支付宝扫码登录" : title);
            // 400 x 400 px at error level H with a 1-module margin, and a logo scaled to 0.2 of
            // the width (80 px). A null result from createQrCodeBitmap just leaves the image
            // empty.
            qrCodeView.setImageBitmap(CommonUtils.createQrCodeBitmap(qrText, 400, 400, "UTF-8", "H", "1",
                    Color.BLACK, Color.TRANSPARENT,
                    CommonUtils.drawableToBitmap(context, R.drawable.ic_alig, 400, 400, true), 0.2f));
        }
        ((Button) contentView.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final String code = authCode;
        // Runs on every dismiss, whether from the close button or from code calling dismiss, so
        // the callback fires once per closing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (callback != null) {
                    callback.onResult(code);
                }
            }
        });
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // Width is 90% of MainApp.screenWidth; the height follows the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the back key and outside touches do not close it; the close
            // button does.
            dialog.setCancelable(false);
            dialog.getWindow().setDimAmount(0.7F);
            dialog.show();
        }
    }
}
