/*
 * Shows a fragment under a tag; by default, the three-argument form ignores the back-stack flag
 * and calls the two-argument form.
 */
package at.prilara.utils;

import android.app.Fragment;

@FunctionalInterface
public interface FragmentShowDelegate {

    void showFragment(Fragment fragment, String tag);

    default void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        showFragment(fragment, tag);
    }
}
