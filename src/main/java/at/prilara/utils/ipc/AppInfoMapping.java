/*
 * Takes a context and an int, stores neither and has no other members.
 */
package at.prilara.utils.ipc;

import android.content.Context;

@Deprecated
public class AppInfoMapping {

    public AppInfoMapping(Context context, int idList) {
        // do nothing
    }
}
