/*
 * Shows a message dialog built from an HTML body and a title, and reports which button closed it.
 * mode chooses the layout: 3 replaces the body with an editable text field, and 12 shows read-only
 * text with tappable links and a single back button. Any other value shows the body with confirm
 * and cancel buttons. show sizes and displays the window. Each button click passes a result code,
 * the mode and the field's text to the ResultListener, then dismisses.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

public class InfoDialog implements View.OnClickListener {
    /**
     * result is 1 for OK, 0 for Cancel and 2 for Close; text comes from the input field even in
     * modes where it is hidden.
     */
    public interface ResultListener{
        void onResult(int result, int mode, String text);
    }

    public final Dialog dialog;
    public final ResultListener listener;
    public final int mode;           //模式：3=显示输入框，12=只显示可滚动的文本（带链接），其它=显示文本
    public final View contentView;
    public final EditText input;
    public final TextView detailText;

    @SuppressLint("InflateParams")
    public InfoDialog(Context context, String text, String title, Bitmap bitMap, int mode, ResultListener listener){
        this.listener = listener;
        this.mode = mode;

        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_infor, null);

        detailText = contentView.findViewById(R.id.tvDetail);
        TextView titleText = contentView.findViewById(R.id.tvTitle);
        input = contentView.findViewById(R.id.edText);
        Button btOK = contentView.findViewById(R.id.btOK);
        Button btCancel = contentView.findViewById(R.id.btCancel);
        Button btClose = contentView.findViewById(R.id.btClose);

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        btClose.setOnClickListener(this);
        btClose.setText("关闭");

        detailText.setText(Html.fromHtml(text));
        titleText.setText(title);

        if(mode == 3){
            detailText.setVisibility(View.GONE);
            input.setHint("请填写文本");
        }else{
            input.setVisibility(View.GONE);
        }

        //只读的长文本，超过屏幕高度时限制高度并可滚动
        if(mode == 12){
            btClose.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps OK's space in the button row while hiding it.
            btOK.setVisibility(View.INVISIBLE);
            btCancel.setText("返回");
            detailText.setMovementMethod(LinkMovementMethod.getInstance());
            detailText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first call so the height check runs once, after the text has
                    // its first measured height.
                    detailText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int realHeight = detailText.getMeasuredHeight();
                    // The cap is 80% of MainApp.screenHeight. For example, 2000 gives 1600, so
                    // text measuring 2400 is cut to 1600 and scrolls.
                    int maxHeight = (int) (MainApp.screenHeight * 0.8);
                    if(realHeight > maxHeight) {
                        detailText.setHeight(maxHeight);
                        detailText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        }else{
            btOK.setText("确认");
            btCancel.setText("取消");
        }
    }

    public void show(){
        if(dialog != null && dialog.getWindow() != null){
            // The inflated view is attached only at show time, after the constructor has
            // configured it for the mode.
            dialog.getWindow().setContentView(contentView);
            if(mode == 12) {
                // Width is 95% of MainApp.screenWidth in mode 12 and 88% otherwise. Height wraps
                // the content.
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.95), LinearLayout.LayoutParams.WRAP_CONTENT);
            }else {
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            // Back press may close the dialog, and then the listener gets no result, because only
            // button clicks report.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Any id other than OK and Cancel, which here means Close, gives result 2.
        int id = v.getId();
        int result;
        if(id == R.id.btOK){
            result = 1;
        }else if(id == R.id.btCancel){
            result = 0;
        }else{
            result = 2;
        }
        // The listener is called before dismiss, so it runs while the dialog is still showing.
        if(listener != null)listener.onResult(result, mode, input.getText().toString());

        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
