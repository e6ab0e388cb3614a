/*
 * Shows policy text as scrollable HTML in a dialog titled with a logo icon. The agree button only
 * closes the dialog, while the reject button closes it and then calls MainApp.exitApp(). The
 * constructor builds the view, and show() sets it into the window at 88% of the screen in each
 * dimension before displaying it.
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

public class PolicyDialog2 {
    public final Dialog dialog;
    public final View contentView;

    @SuppressLint("InflateParams")
    public PolicyDialog2(Context context, String license) {
        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_policy, null);

        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        Drawable drawable = context.getResources().getDrawable(R.drawable.logo_bar);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        // The bounds must be set for setCompoundDrawables to draw the icon, and a null drawable is
        // passed through, which leaves the title without an icon.
        if (drawable != null) {
            drawable.setBounds(0, 0, iconSize, iconSize);
        }
        tvTitle.setCompoundDrawables(drawable, null, null, null);

        TextView tvPolicy = contentView.findViewById(R.id.tvPolicy);
        tvPolicy.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Html.fromHtml turns markup in the text into styled text, and the scrolling movement
        // method lets long text scroll inside the fixed-size window.
        tvPolicy.setText(Html.fromHtml(license));

        Button btAgree = contentView.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        Button btReject = contentView.findViewById(R.id.btReject);
        btReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The exit call runs whether or not the dialog was still showing.
                MainApp.exitApp();
            }
        });
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            dialog.getWindow().setLayout((int)(MainApp.screenWidth * 0.88), (int)(MainApp.screenHeight * 0.88));
            dialog.setCancelable(true);
            dialog.show();
        }
    }
}
