package at.prilara.common;

import android.content.Intent;

import at.prilara.utils.FragmentDelegate;

/**
 * What the libraries need from the host: screens, activities and cookies of the app.
 */
public interface Delegate extends FragmentDelegate {
    void startActivityNoResult(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);

    void setCookie(String url, String value);
}
