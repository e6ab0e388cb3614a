/*
 * Shows one HTML document in a scrollable dialog, with a logo beside the title and a single button
 * that closes it. LoginDialog uses it for the children's privacy guide. The constructor builds the
 * content, and show() later attaches it to the window and sizes it.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

public class PolicyDialog {
    public final Dialog dialog;
    public final View view;

    @SuppressLint("InflateParams")
    public PolicyDialog(final Context context, final String contentHtml) {
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_kids, null);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        // Bounds must be set for setCompoundDrawables to draw anything, so the icon is dp28
        // square. A null drawable is still passed on, which leaves the title without an icon.
        Drawable drawable = context.getResources().getDrawable(R.drawable.logo_bar);
        int size = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        if (drawable != null) {
            drawable.setBounds(0, 0, size, size);
        }
        tvTitle.setCompoundDrawables(drawable, null, null, null);

        TextView tvPolicy = view.findViewById(R.id.tvPolicy);
        tvPolicy.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Html.fromHtml renders the markup as styled text, and ScrollingMovementMethod lets long
        // content scroll inside the fixed-height dialog.
        tvPolicy.setText(Html.fromHtml(contentHtml));

        Button btKids = view.findViewById(R.id.btAgree);
        btKids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Sizes the dialog to 88% of screen width and height, e.g. 950 by 1689 px on a 1080 by 1920
     * screen after int truncation. It is cancelable, so Back also closes it.
     */
    public void show() {
        if (dialog == null) {
            return;
        }
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setContentView(view);
        int widthPx = (int) (MainApp.screenWidth * 0.88);
        int heightPx = (int) (MainApp.screenHeight * 0.88);
        dialog.getWindow().setLayout(widthPx, heightPx);
        dialog.setCancelable(true);
        dialog.show();
    }
}
