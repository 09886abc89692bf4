package at.lanrotia.mobsig.library.constants;

import android.content.Context;

import at.lanrotia.mobsig.library.BuildConfig;

/**
 * Library facts sent with every request.
 */
public final class Library {

    private Library() {
    }

    /**
     * The VersKey of every command: the library version.
     */
    public static String getVersionKey(Context context) {
        return BuildConfig.LANROTIA_VERSION_NAME;
    }
}
