/*
 * Gathers device, OS, memory, app and network facts from the Android Build constants and system
 * services, and formats them as strings for logs. It also answers capability questions, such as
 * whether an app PIN, a biometric-based flow or a secured lock screen is available. getOverview
 * and getInfoOegv both assemble the same private helpers, one as a multi-line block and one as a
 * single pipe-separated line. Every method is static and queries the system afresh on each call,
 * so results reflect the device state at call time. The private constructor keeps the class from
 * being instantiated.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.Display;

import androidx.biometric.BiometricManager;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of utilities to collect information about the system.
 */
public class SystemInfo {

    private SystemInfo() {
    }

    private static final String OS_TYPE_ANDROID = "Android";
    private static final String OS_TYPE_BLACK_BERRY = "BlackBerry";
    /**
     * Line separator that starts with a space, followed by a carriage return and a line feed.
     */
    private static final String CRLF = " \r\n";

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);

    public static boolean isPinRequired(Context context) {
        LOGGER.debug("SystemInfo pinRequired");
        // True on BlackBerry, below API 18, or when the user preference asks for an app PIN. The
        // preference is read only if the first two checks are false.
        return isBlackberry() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || UserPreferences.isAppPinNeeded(context);
    }

    public static boolean isBlackberry() {
        // Compares the whole product name exactly and case-sensitively with "BlackBerry".
        return Build.PRODUCT.equals(OS_TYPE_BLACK_BERRY);
    }

    public static boolean hasQuadraticDisplay(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A display counts as square when width and height differ by less than 100 pixels. For
        // example, 1440x1440 and 1440x1500 (difference 60) qualify, while 1080x1920 (difference
        // 840) does not.
        return (Math.abs(size.x - size.y) < 100);
    }

    /**
     * Get all build relevant informations.
     *
     * @return A string containing the build informations
     */
    public static String getCompleteBuildInfo() {
        // Each entry is a label, a value and the CRLF separator; the bootloader line gets one
        // extra space before it. Build.getRadioVersion() may return null, which appears as the
        // text "null".
        String info = "";

        info += "Build.MANUFACTURER: " + Build.MANUFACTURER + CRLF;
        info += "Build.BRAND: " + Build.BRAND + CRLF;
        info += "Build.MODEL: " + Build.MODEL + CRLF;
        info += "Build.DEVICE: " + Build.DEVICE + CRLF;
        info += "Build.PRODUCT: " + Build.PRODUCT + CRLF;
        info += "Build.HARDWARE: " + Build.HARDWARE + CRLF;
        info += "Build.DISPLAY: " + Build.DISPLAY + CRLF;
        info += "Build.FINGERPRINT: " + Build.FINGERPRINT + CRLF;
        info += "Build.ID: " + Build.ID + CRLF;
        info += "Build.SERIAL: " + Build.SERIAL + CRLF;
        info += "Build.TYPE: " + Build.TYPE + CRLF;
        info += "Build.BOARD: " + Build.BOARD + CRLF;
        info += "Build.BOOTLOADER: " + Build.BOOTLOADER + " " + CRLF;
        info += "Build.getRadioVersion(): " + Build.getRadioVersion() + CRLF;

        return info;
    }

    /**
     * Very rudimentary but still helpful system info to identify the devices.
     *
     * @param activity From which to collect the informations
     * @return System info which can be used in DeviceLog
     */
    public static String getOverview(Activity activity) {
        Context context = activity.getApplicationContext();
        PackageManager pm = context.getPackageManager();

        // 100 is only the builder's starting capacity, and it grows as sections are appended.
        // Unlike getInfoOegv, this block includes the memory class and puts each section on its
        // own line.
        return new StringBuilder(100)
                .append("*** System Info ***").append(CRLF)
                .append("Device  : ").append(getDeviceInfo()).append(CRLF)
                .append("Android : ").append(getAndroidInfo()).append(CRLF)
                .append("Memory  : ").append(getMemoryStatus(activity)).append(CRLF)
                .append("Memclass: ").append(getMemoryClass(context)).append(CRLF)
                .append("App     : ").append(getAppInfo(context, pm)).append(CRLF)
                .append("Connection: ").append(getNetworkCapabilities(activity)).append(CRLF)
                .toString();
    }

    private static String getNetworkCapabilities(Activity context) {

        String log = "";
        // The connectivity calls used here require API 23, so older systems get a fixed message
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
                Network network = connectivityManager.getActiveNetwork();
                // With no active network, getActiveNetwork gives null and so does the capabilities
                // lookup. The first hasTransport call then throws, and the catch below turns that
                // into a message.
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

                log += "transport ";
                // Only the first matching transport in this order is named, so a network with both
                // cellular and wifi transports reports cellular.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    log += "cellular";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    log += "wifi";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    log += "bluetooth";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    log += "ethernet";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    log += "vpn";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    log += "wifi aware";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                    log += "lowpan";
                } else {
                    log += "other";
                }
                // Each capability is followed by a comma and space, so a validated internet wifi
                // link reads "transport wifi(INTERNET, VALIDATED, )".
                log += "(";
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    log += "INTERNET, ";
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                    log += "NOT_METERED, ";
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
                    log += "NOT_VPN, ";
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    log += "VALIDATED, ";
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
                    log += "CAPTIVE_PORTAL, ";
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED))
                    log += "TRUSTED, ";
                log += ")";

                connectivityManager.getLinkProperties(network);

            } catch (Exception e) {
                // Appends to whatever was built so far, so a failure midway keeps the partial
                // transport text before the message.
                log += " failed to get connection properties " + e.getMessage();
            }
        } else {
            log = "Can't get connection properties before Android M";
        }
        return log;
    }

    /**
     * System Info which can be used in DeviceLog for OÖ
     *
     * @param activity From which to collect the informations
     * @return System info which can be used in DeviceLog for OÖ
     */
    public static String getInfoOegv(Activity activity) {
        Context context = activity.getApplicationContext();
        PackageManager pm = context.getPackageManager();

        // Uses the same helpers as getOverview, joined into a single line with " | ". It leaves
        // out the memory class and adds a fixed library entry.
        return new StringBuilder(100)
                .append("System Info= ").append("Device : ").append(getDeviceInfo()).append(" | ")
                .append("Android : ").append(getAndroidInfo()).append(" | ")
                .append("Memory : ").append(getMemoryStatus(activity)).append(" | ")
                .append("App : ").append(getAppInfo(context, pm)).append(" | ")
                .append("Lib : ").append("2.9.29").append(" | ")
                .append("Connection: ").append(getNetworkCapabilities(activity))
                .toString();
    }

    private static String getDeviceInfo() {
        String info = Build.MANUFACTURER + " - ";
        info += Build.BRAND + " - ";
        info += Build.MODEL + " - ";
        info += Build.PRODUCT;

        return info;
    }

    private static String getAndroidInfo() {
        String info = Build.VERSION.RELEASE + " - ";
        info += Build.VERSION.INCREMENTAL + " - ";
        info += Build.DISPLAY;

        return info;
    }

    private static String getAppInfo(Context context, PackageManager pm) {
        String info = "Unknown";
        try {
            // If the label lookup fails, the result stays "Unknown". If only the version lookup
            // fails, the label and its trailing space are kept.
            info = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)) + " ";
            info += pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return info;
    }

    private static String getMemoryStatus(Activity activity) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // 1048576 is 1024 x 1024, so this converts bytes to whole megabytes, truncating any
        // remainder.
        long availMB = mi.availMem / 1048576L;
        String info;
        // totalMem exists only from API 16, so older systems show just the available amount.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            info = availMB + " MB available";
        } else {
            // Example: 1610612736 bytes free of 4294967296 gives 37.5% free (1536MB / 4096MB).
            // String.format uses the default locale, so the decimal separator may be a comma.
            double percentFree = (double) mi.availMem / mi.totalMem * 100.0;
            long totalMB = mi.totalMem / 1048576L;
            info = String.format("%.1f", percentFree) + "% free (" + availMB + "MB / " + totalMB + "MB)";
        }

        return info;
    }

    private static String getMemoryClass(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // isLowRamDevice exists from API 19, and the && skips the call on older systems.
        // getMemoryClass is the per-app heap limit in megabytes.
        final boolean isLowRamDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && am.isLowRamDevice();

        return am.getMemoryClass() + (isLowRamDevice ? ", low-mem device" : "");
    }

    public static boolean sl20possible(Context context) {
        // Test mode returns true before any version or biometric check.
        if (PreferenceData.getTestMode(context)) {
            LOGGER.warn("sl20possible - TestMode enabled - no check, return true");
            return true;
        }
        boolean sl20possible = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                LOGGER.error("to old for SL2.0");
            } else {
                BiometricManager biometricManager = BiometricManager.from(context);
                // The no-argument canAuthenticate is used. Only BIOMETRIC_SUCCESS sets true; every
                // other code, including unknown ones, leaves false after logging.
                int canAuthenticate = biometricManager.canAuthenticate();
                switch (canAuthenticate) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        LOGGER.debug("BIOMETRIC_SUCCESS - Hardware should allow SL2.0");
                        sl20possible = true;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        LOGGER.warn("BIOMETRIC_ERROR_HW_UNAVAILABLE");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        LOGGER.warn("BIOMETRIC_ERROR_NONE_ENROLLED");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        LOGGER.warn("BIOMETRIC_ERROR_NO_HARDWARE");
                        break;
                    default:
                        LOGGER.error("BiometricManager canAuthenticate returns something weird: " + canAuthenticate);
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the result stays false.
            LOGGER.error("Checking for SL 2.0 throws exception", e);
        }
        return sl20possible;
    }

    //only need for SL2.0 (fingerprint)
    public static boolean deviceSecure(Context context) {
        boolean deviceSecure = false;
        try {
            // There are three API tiers. Below 16 the current LockType must be at least
            // LockType.PATTERN, from 16 to 22 isKeyguardSecure is used, and from 23 on
            // isDeviceSecure.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                deviceSecure = LockType.getCurrent(context.getContentResolver()) >= LockType.PATTERN;
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                deviceSecure = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
            else
                deviceSecure = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
        } catch (Exception e) {
            // A failure here reports the device as not secure.
            LOGGER.error("deviceSecure throws exception", e);
        }
        return deviceSecure;
    }

    public static String getOsType() {
        // Returns only one of two strings, "BlackBerry" or "Android".
        return isBlackberry() ? OS_TYPE_BLACK_BERRY : OS_TYPE_ANDROID;
    }

    public static String getDeviceFriendlyName() {
        return Build.BRAND + " - " + Build.MODEL;
    }
}
