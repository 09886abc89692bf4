package at.prilara.vda;

import android.content.Intent;

/**
 * The host of VdaCompPlugin: starts and finishes activities on the plugin's behalf.
 */
public interface PluginDelegate {
    void startActivityForResultIpc(Intent intent, int requestCode);

    void setResultOfActivity(int resultCode, Intent data);

    void startActivityNoResult(Intent intent);

    void finishActivity();
}
