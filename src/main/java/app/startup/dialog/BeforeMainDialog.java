/*
 * Builds a startup prompt that either asks the user to choose a grade and textbook or, once a book
 * is chosen, offers to buy its content. The constructor fills the inflated layout from
 * MainApp.currentBook and creates the Dialog. show() then attaches the view and displays it at 88%
 * of the screen width, with cancelling turned off. A click on either button may navigate through
 * MainActivity's navController, as chosen by the select button's label, and then dismisses the
 * dialog.
 */
package app.startup.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.MainActivity;

public class BeforeMainDialog implements View.OnClickListener {
    public final View dialogView;
    public final Context context;
    public Dialog dialog;

    @SuppressLint("InflateParams")
    public BeforeMainDialog(Context context) {
        this.context = context;

        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_beforemain, null);
        
        Button btSelect = dialogView.findViewById(R.id.btSelect);
        Button btClose = dialogView.findViewById(R.id.btClose);
        TextView tvSelectBook = dialogView.findViewById(R.id.tvSelectBook);
        TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        
        btClose.setOnClickListener(this);
        btSelect.setOnClickListener(this);
        
        // The button label set in each branch is what onClick later compares to pick the
        // navigation target.
        if (MainApp.currentBook.currentBookIndex == 0) {
            btSelect.setText("确认");
            tvTitle.setText("请选择年级和课本");
            tvSelectBook.setText("您还没有选择您的年级和课本。\r\n\r\n为了向您提供与课堂一致的同步学习内容，您需要选择准确的年级课本版本。\r\n");
        } else {
            // Returning here leaves dialog null, so show() and the dismiss in onClick both do
            // nothing.
            if (MainApp.skipAd) {
                return;
            }
            
            btSelect.setText("购买");
            tvTitle.setText("当前课本：" + MainApp.currentBook.selectBookHint + "\r\n" + MainApp.currentBook.noBookSelectedHint);
            tvSelectBook.setText("您尚未购买相应的学习内容。购买后，即可解锁所有内容。");
        }

        dialog = new Dialog(context, R.style.DialogTools);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btSelect) {
            if (((Button) view).getText().toString().equals("确认")) {
                // With index 137, no navigation happens, but the dialog is still dismissed below.
                if (MainApp.currentBook.currentBookIndex != 137) {
                    ((MainActivity)context).navController.navigate(R.id.id_selectBook, null, null);
                }
            } else {
                ((MainActivity)context).navController.navigate(R.id.id_goBuy, null, null);
            }
        }
        
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(dialogView);
            // On a 1080 px wide screen the dialog is 950 px wide, since 1080 × 0.88 = 950.4 is
            // truncated by the int cast.
            dialog.getWindow().setLayout((int)(MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
