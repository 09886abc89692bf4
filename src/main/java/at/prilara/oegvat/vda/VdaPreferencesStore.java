package at.prilara.oegvat.vda;

/**
 * Settings of the demo VDA.
 */
public interface VdaPreferencesStore {
    boolean getBoolean(String key, boolean defValue);

    void putBoolean(String key, boolean value);
}
