/*
 * Finishes an activity after setting the result its caller receives, either a bare result code or
 * a code with one string extra.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Ends an activity with a result for its caller.
 */
public class RoutingUtil {

    public static void returnOK(Activity activity) {
        returnWithCode(activity, Activity.RESULT_OK);
    }

    public static void returnWithCode(Activity activity, int resultCode) {
        // setResult must come before finish, or the caller does not receive this code.
        activity.setResult(resultCode);
        activity.finish();
    }

    public static void returnWithCodeAndData(Activity activity, int resultCode, String key, String value) {
        activity.setResult(resultCode, new Intent().putExtra(key, value));
        activity.finish();
    }
}
