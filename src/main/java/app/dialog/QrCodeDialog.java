/*
 * Shows a QR code for WeChat's diff-device OAuth through the Tencent OpenSDK and reports the
 * result through ResultCallback. The constructor starts authorization at once, before show() is
 * called, and QrAuthListener fills in the code image when the SDK delivers it. The session ends
 * when the dialog is dismissed, either by the Close button or by onAuthFinish. At that point the
 * dismiss listener tears down the OAuth object and passes authErrCode and authMessage to the
 * callback. If the user closes the dialog before authorization finishes, the callback receives a
 * null code and an empty message.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import app.util.CommonUtils;

public class QrCodeDialog {
    public final Dialog dialog;
    public final IDiffDevOAuth oauth;
    public Context context;
    public final View contentView;
    public final ImageView qrCodeView;
    public final ProgressBar progressBar;
    public final TextView titleView;
    public final ResultCallback callback;
    public OAuthErrCode authErrCode;
    public String authMessage;

    @SuppressLint("InflateParams")
    public QrCodeDialog(Context context, String nonce, String timestamp, String signature, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_code, null);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pbCode);
        titleView = (TextView) contentView.findViewById(R.id.tvTitle);
        qrCodeView = (ImageView) contentView.findViewById(R.id.ivQRCode);
        // The empty default is what the callback receives when the dialog is closed before
        // onAuthFinish.
        authMessage = "";
        oauth = DiffDevOAuthFactory.getDiffDevOAuth();
        // MainApp.sessionKey goes into the SDK's first argument, and the nonce, timestamp and
        // signature are forwarded unchanged; callbacks can arrive before show().
        oauth.auth(MainApp.sessionKey, "snsapi_userinfo", nonce, timestamp, signature, new QrAuthListener());

        ((Button) contentView.findViewById(R.id.btClose))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        progressBar.setVisibility(View.VISIBLE);
        // This placeholder title stays, along with the progress bar, until onAuthGotQrcode
        // receives image bytes.
        titleView.setText("正在生成二维码...");

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing listeners first means later SDK callbacks no longer reach
                // QrAuthListener once the dialog has closed.
                oauth.removeAllListeners();
                oauth.stopAuth();
                oauth.detach();
                if (callback != null)
                    callback.onResult(authErrCode, authMessage);
            }
        });
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // Width is 90% of MainApp.screenWidth; for example, 1080 gives 972.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // The back key can't close it; only Close and onAuthFinish dismiss it.
            dialog.setCancelable(false);
            dialog.getWindow().setDimAmount(0.7F);
            dialog.show();
        }
    }

    public interface ResultCallback {
        void onResult(OAuthErrCode authErrCode, String authMessage);
    }

    public class QrAuthListener implements OAuthListener {

        @Override
        public void onAuthFinish(OAuthErrCode error, String code) {
            // Both values are stored before dismiss() because the dismiss listener reads them to
            // build the callback.
            authErrCode = error;
            authMessage = code;
            dialog.dismiss();
        }

        @Override
        public void onAuthGotQrcode(String qrcodeUrl, byte[] imageBytes) {
            // With null bytes the progress bar and placeholder title stay as they are.
            if (imageBytes != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // The app's WeChat icon is rendered at 400×400 and overlaid on the center of the
                // code with factor 0.2.
                Bitmap drawable = CommonUtils.drawableToBitmap(context, R.drawable.ic_wechatg,
                        400, 400, true);
                Bitmap newBitmap = CommonUtils.overlayBitmapCenter(bitmap, drawable, 0.2f);
                // Both source bitmaps are recycled once newBitmap is built, so newBitmap must not
                // share their pixels.
                bitmap.recycle();
                drawable.recycle();
                qrCodeView.setImageBitmap(newBitmap);
                progressBar.setVisibility(View.GONE);
                titleView.setText("扫码完成前请勿退出此页面");
            }
        }

        @Override
        public void onQrcodeScanned() {
            // A scan only prompts the user to approve in WeChat; the result arrives later through
            // onAuthFinish.
            Toast.makeText(context, "请同意微信授权。", Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
