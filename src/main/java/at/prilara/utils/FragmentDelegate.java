/*
 * Adds fragment lookup and back-stack popping to FragmentShowDelegate, with defaults that return
 * null or do nothing.
 */
package at.prilara.utils;

import android.app.Fragment;

public interface FragmentDelegate extends FragmentShowDelegate {
    default Fragment getFragment(String tag) {
        return null;
    }

    default void popBackStack(String name, int flags) {
        // NOP
    }
}
