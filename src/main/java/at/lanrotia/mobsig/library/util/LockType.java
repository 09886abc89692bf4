/*
 * getCurrent checks two secure settings in order. A password type at or above numeric quality
 * counts as PIN or password. Failing that, an enabled lock pattern counts as a pattern. Failing
 * both, the result is NONE_OR_SLIDER. Missing settings read as 0 and so fall through to
 * NONE_OR_SLIDER.
 */
package at.lanrotia.mobsig.library.util;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Kind of screen lock on devices before Jelly Bean; values of 10 and above are secure locks.
 */
public final class LockType {
    public static final int NONE_OR_SLIDER = 1;
    public static final int PATTERN = 10;
    public static final int PIN_OR_PASSWORD = 11;

    private LockType() {
    }

    @SuppressWarnings("deprecation")
    public static int getCurrent(ContentResolver contentResolver) {
        long quality = Settings.Secure.getLong(contentResolver, "lockscreen.password_type", 0);
        if (quality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
            return PIN_OR_PASSWORD;
        }
        if (Settings.Secure.getInt(contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED, 0) == 1) {
            return PATTERN;
        }
        return NONE_OR_SLIDER;
    }
}
