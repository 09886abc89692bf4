package at.prilara.mds;

import at.prilara.common.Delegate;

/**
 * The host of MdsPlugin: besides the common host calls it loads a URL in the app's web view.
 */
public interface MdsDelegate extends Delegate {
    void loadUrl(String url);
}
