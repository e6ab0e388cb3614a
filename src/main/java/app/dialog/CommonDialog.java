/*
 * Builds a modal dialog with a title, a message and up to three buttons, hiding the buttons that
 * the chosen ButtonMode leaves out. Every button click goes through one handler that records the
 * button's index (confirm 1, selector 2, negative 0) in selectedIndex and reports it to the
 * listener. The dismiss listener then reports that same stored index, so onDismissed sees the last
 * button clicked. The constructor only wires things up; show() applies the window settings and
 * displays the dialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

public class CommonDialog {
    public final View view;
    public int selectedIndex;
    public final Dialog dialog;
    public final DialogActionListener listener;

    @SuppressLint("InflateParams")
    public CommonDialog(Context context, String title, String message,
                        ButtonMode mode, final DialogActionListener targetListener,
                        boolean targetVar, final boolean restoreOrientation, Object object3) {
        listener = targetListener;
        // Starting at 0 means a dismissal with no click reports the same index as the negative
        // button.
        selectedIndex = 0;
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(message);

        final Button negativeButton = view.findViewById(R.id.btCancel);
        final Space negativeSpacer = view.findViewById(R.id.spCancel);
        final Button selectorButton = view.findViewById(R.id.btClose);
        final Space selectorSpacer = view.findViewById(R.id.spClose);
        final Button confirmButton = view.findViewById(R.id.btOK);

        // Each mode hides the buttons its name omits, and their spacers in most cases;
        // OK_CANCEL_CLOSE keeps all three buttons visible.
        switch (mode) {
            case OK_ONLY:
                negativeButton.setVisibility(View.GONE);
                negativeSpacer.setVisibility(View.GONE);
                selectorButton.setVisibility(View.GONE);
                selectorSpacer.setVisibility(View.GONE);
                break;

            case CANCEL_ONLY:
                negativeSpacer.setVisibility(View.GONE);
                selectorButton.setVisibility(View.GONE);
                selectorSpacer.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                break;

            case CLOSE_ONLY:
                negativeButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                break;

            case OK_CANCEL:
                selectorButton.setVisibility(View.GONE);
                selectorSpacer.setVisibility(View.GONE);
                break;
            case OK_CLOSE:
                negativeButton.setVisibility(View.GONE);
                negativeSpacer.setVisibility(View.GONE);
                break;
            case OK_CANCEL_CLOSE:
                break;
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set below is read back as an Integer, so every button wired to this
                // handler must carry an Integer tag.
                selectedIndex = (Integer) v.getTag();
                if (listener != null) {
                    listener.onButtonClick(dialog, selectedIndex, null);
                }
                // When restoreOrientation is false, a click leaves the dialog open and closing it
                // is up to the listener, because show() makes it non-cancelable.
                if (restoreOrientation) {
                    dialog.dismiss();
                }
            }
        };

        confirmButton.setTag(1);
        confirmButton.setOnClickListener(clickListener);
        selectorButton.setTag(2);
        selectorButton.setOnClickListener(clickListener);
        negativeButton.setTag(0);
        negativeButton.setOnClickListener(clickListener);
        // This fires after any dismissal, including the one triggered by a click, so a click with
        // restoreOrientation true reaches the listener twice: first onButtonClick, then
        // onDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed((Dialog) dialog, selectedIndex, null);
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancelled((Dialog) dialog, null);
                }
            }
        });
    }

    public void show() {
        // If the dialog has no window, nothing is shown and no callback fires.
        if (dialog != null && dialog.getWindow() != null) {
            // With both flags off, the back key and outside touches can't close the dialog; only a
            // button handler or an explicit dismiss closes it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            final Window dialogWindow = dialog.getWindow();
            // The view is inflated without a parent, so it is attached here on the window rather
            // than in the constructor.
            dialogWindow.setContentView(view);
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // Width is 90% of MainApp.screenWidth; for example, 720 gives 648.
            layoutParams.width = (int) (MainApp.screenWidth * 0.9);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            dialogWindow.setAttributes(layoutParams);
            dialog.getWindow().setDimAmount(0.7F);
            dialog.show();
        }
    }

    public enum ButtonMode {
        OK_ONLY,
        CANCEL_ONLY,
        CLOSE_ONLY,
        OK_CANCEL,
        OK_CLOSE,
        OK_CANCEL_CLOSE
    }

    /**
     * Every call made by this class passes null for the Object argument.
     */
    public interface DialogActionListener {
        void onButtonClick(Dialog dialog, int buttonIndex, Object targetVar);

        void onDismissed(Dialog dialog, int buttonIndex, Object targetVar);

        void onCancelled(Dialog dialog, Object targetVar);
    }
}
