package at.lanrotia.mobsig.library.extendedUI;

import android.view.View;

/**
 * Enables and disables controls; a missing control (null) is left alone.
 */
public class ViewUtils {

    public static void disable(View view) {
        if (view != null) {
            view.setEnabled(false);
        }
    }

    public static void enable(View view) {
        if (view != null) {
            view.setEnabled(true);
        }
    }
}
