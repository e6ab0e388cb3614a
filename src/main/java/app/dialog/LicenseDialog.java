/*
 * Shows license text as scrollable HTML in a dialog titled with a logo icon, with one button that
 * closes it. The constructor only prepares the view. A later show() call puts the view into the
 * dialog window, sizes the window and displays it.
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

public class LicenseDialog {
    public final Dialog dialog;
    public final View contentView;

    @SuppressLint("InflateParams")
    public LicenseDialog(Context context, String license) {
        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_license, null);

        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        Drawable drawable = context.getResources().getDrawable(R.drawable.logo_bar);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        // setCompoundDrawables draws with the drawable's own bounds, so the icon is given an
        // explicit App_size_dp28 square before it is attached.
        if (drawable != null) {
            drawable.setBounds(0, 0, iconSize, iconSize);
        }
        tvTitle.setCompoundDrawables(drawable, null, null, null);

        TextView tvLicense = contentView.findViewById(R.id.tvLicense);
        tvLicense.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvLicense.setText(Html.fromHtml(license));

        Button btAgree = contentView.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // Each side is 88% of the screen size stored in MainApp, truncated to int, so a width
            // of 1080 gives 950 pixels. setCancelable(true) also lets the back key close the
            // dialog.
            dialog.getWindow().setLayout((int)(MainApp.screenWidth * 0.88), (int)(MainApp.screenHeight * 0.88));
            dialog.setCancelable(true);
            dialog.show();
        }
    }
}
