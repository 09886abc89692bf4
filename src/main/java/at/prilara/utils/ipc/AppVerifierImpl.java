/*
 * Implements AppVerifier without consulting any data. The constructor ignores its context,
 * AppInfoMapping and AppAllowedHosts arguments. Every boolean check returns false,
 * getAllowedEnvironment returns null, and startVerifiedIntent neither starts the intent nor calls
 * either callback.
 */
package at.prilara.utils.ipc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import at.prilara.bindingclient.BindingClient;
import at.prilara.common.BindingEnvironment;
import at.prilara.common.ContextAdapter;

@Deprecated
public class AppVerifierImpl implements AppVerifier {

    public AppVerifierImpl(Context context, AppInfoMapping appInfoMapping, AppAllowedHosts appAllowedHosts) {
        // do nothing
    }

    @Override
    public boolean isAllowedUriHost(Uri uri) { return false; }

    @Override
    public boolean isPackageNameVerified(String appId, BindingEnvironment triggeredBy) { return false; }

    @Override
    public boolean isSpAllowed(String appId, String targetSpUrl, BindingEnvironment triggeredBy) { return false; }

    @Override
    public boolean isReturnAllowed(String appId, String returnUrl, BindingEnvironment triggeredBy) { return false; }

    @Override
    public boolean doPreChecks(String appId, String appSignature, String targetSpUrl, BindingEnvironment isTrustedFlag) { return false; }

    /**
     * Returns null instead of a BindingEnvironment, so callers must handle null.
     */
    @Override
    public BindingEnvironment getAllowedEnvironment(String appId, String appSignature, String targetSpUrl) { return null; }

    /**
     * Ignores all arguments, including forceDenyOnEmptyReturnUrl, and never throws.
     */
    @Override
    public boolean verifyIntentChecks(BindingClient coreClient, ContextAdapter contextAdapter, BindingEnvironment bindingEnvironment, String contextAppId, String signature, String callbackUri, boolean forceDenyOnEmptyReturnUrl) { return false; }

    @Override
    public void startVerifiedIntent(Intent intent, BindingEnvironment triggeredBy, SuccessCallback successCallback, ErrorCallback errorCallback) {
        // do nothing
    }
}
