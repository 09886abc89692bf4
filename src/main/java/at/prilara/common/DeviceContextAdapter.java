package at.prilara.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.jaredrummler.android.device.DeviceName;

public class DeviceContextAdapter implements ContextAdapter {
    public final Context context;
    public final String appName;

    /**
     * Creates a new default context adapter.
     *
     * @param context The application's context
     * @param appName The application's name (e.g. for display in the UI)
     */
    public DeviceContextAdapter(Context context, String appName) {
        this.context = context;
        this.appName = appName;

        DeviceName.init(context);
    }

    /**
     * Gets the app name for display in the UI.
     *
     * @return The app name
     */
    @Override
    public String getAppName() {
        return appName;
    }

    /**
     * Gets the device's friendly name (e.g. for display in the UI).
     *
     * @return The device's friendly name
     */
    @Override
    public String getDeviceFriendlyName() {
        return DeviceName.getDeviceName();
    }

    /**
     * Gets the device's OS version.
     *
     * @return The device's OS version
     */
    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets the package name.
     *
     * @return The package name
     */
    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Gets the device's OS patch level.
     *
     * @return The date of the device's OS patch level (yyyy-MM-dd)
     */
    @Override
    public String getPatchLevel() {
        return Build.VERSION.SECURITY_PATCH;
    }

    /**
     * Checks whether the device is in debug mode.
     *
     * @return Whether the device is in debug mode
     */
    @Override
    public boolean isDebug() {
        return false;
    }

    /**
     * Checks whether the device is in airplane mode.
     *
     * @return Whether the device is in airplane mode
     */
    @Override
    public boolean isAirplaneModeActivated() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
