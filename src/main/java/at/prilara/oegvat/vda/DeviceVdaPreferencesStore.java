/*
 * Stores VDA boolean flags in the app's default SharedPreferences, fetched from the Context on
 * every call. Writes use apply(), so later reads in the same process see the new value at once
 * while the disk write finishes in the background.
 */
package at.prilara.oegvat.vda;

import android.content.Context;
import android.preference.PreferenceManager;

public class DeviceVdaPreferencesStore implements VdaPreferencesStore {

  public final Context context;

  public DeviceVdaPreferencesStore(Context context) {
    this.context = context;
  }

  @Override
  public boolean getBoolean(String key, boolean defValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    PreferenceManager
        .getDefaultSharedPreferences(context)
        .edit()
        .putBoolean(key, value)
        .apply();
  }
}
