/*
 * Maps a button index to its localized sign-button label: 1 gets the second label, and 0 or any
 * other value, such as -1 or 5, gets the first.
 */
package at.lanrotia.mobsig.library.constants;

import android.app.Activity;

import at.lanrotia.mobsig.library.R;

public class ButtonLabel {

    public static String getLabel(Activity activity, int id)
    {
        if(id == 0)
            return activity.getString(R.string.sign_fingerprint_oegv_button_sign_0);
        else if(id == 1)
            return activity.getString(R.string.sign_fingerprint_oegv_button_sign_1);

        return activity.getString(R.string.sign_fingerprint_oegv_button_sign_0);
    }
}
