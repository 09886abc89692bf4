/*
 * Exposes a Capacitor plugin method that writes a message to the Android log under one fixed tag,
 * choosing the priority from the call's level option.
 */
package host.mote.capacitornativelog;

import android.util.Log;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class CAPNativeLog extends Plugin {
    private static final String TAG = "CAPNativeLog";

    @PluginMethod
    public void log(PluginCall call) {
        String message = call.getString("message");
        // Level defaults to debug and is lowercased, so "WARN" maps to Log.w. Any unrecognised
        // value, such as "trace", falls to the default branch and logs at debug.
        String level = call.getString("level", "debug").toLowerCase();

        switch (level) {
            case "error":
                Log.e(TAG, message);
                break;

            case "warn":
                Log.w(TAG, message);
                break;

            case "info":
                Log.i(TAG, message);
                break;

            default:
                Log.d(TAG, message);
                break;
        }
    }
}
