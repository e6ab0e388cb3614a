/*
 * Runnable that closes the popup window held by the given unit, if there is one, and clears the
 * reference so a later run does nothing.
 */
package app.module.common.exercise;

import android.widget.PopupWindow;

import com.nordetor.mjgzyytbx.exercise.exerUnit;

public class DismissPopupTask implements Runnable {
    public final exerUnit unit;

    public DismissPopupTask(exerUnit unit) {
        this.unit = unit;
    }

    @Override
    public void run() {
        if (unit.popupWindow != null) {
            unit.popupWindow.dismiss();
            unit.popupWindow = null;
        }
    }
}
