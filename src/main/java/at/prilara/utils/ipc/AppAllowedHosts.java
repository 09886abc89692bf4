/*
 * Takes a context and an int and ignores both; isAllowedUriHost returns false for every URI.
 */
package at.prilara.utils.ipc;

import android.content.Context;
import android.net.Uri;

@Deprecated
public class AppAllowedHosts {
    
    public AppAllowedHosts(Context context, int supportedUriHosts) {}

    public boolean isAllowedUriHost(Uri uri) { return false; }

}
