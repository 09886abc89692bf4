/*
 * Declares checks on a calling app, identified by app id, signature, target SP URL and return URL,
 * per BindingEnvironment. It also declares an intent check that may throw AuthenticationException,
 * and an intent start that reports through SuccessCallback and ErrorCallback. AppVerifierImpl
 * answers every method with a fixed value.
 */
package at.prilara.utils.ipc;

import android.content.Intent;
import android.net.Uri;

import at.prilara.bindingclient.BindingClient;
import at.prilara.common.BindingEnvironment;
import at.prilara.common.ContextAdapter;
import at.prilara.common.exception.general.AuthenticationException;

@Deprecated
public interface AppVerifier {

    boolean isAllowedUriHost(Uri uri);

    boolean isPackageNameVerified(String appId, BindingEnvironment triggeredBy);

    boolean isSpAllowed(String appId, String targetSpUrl, BindingEnvironment triggeredBy);

    boolean isReturnAllowed(String appId, String returnUrl, BindingEnvironment triggeredBy);

    boolean doPreChecks(
            String appId,
            String appSignature,
            String targetSpUrl,
            BindingEnvironment isTrustedFlag
    );

    BindingEnvironment getAllowedEnvironment(
            String appId,
            String appSignature,
            String targetSpUrl
    );

    /**
     * AppVerifierImpl neither declares nor throws AuthenticationException here and always returns
     * false.
     */
    boolean verifyIntentChecks (
            final BindingClient coreClient,
            final ContextAdapter contextAdapter,
            final BindingEnvironment bindingEnvironment,
            final String contextAppId,
            final String signature,
            final String callbackUri,
            final boolean forceDenyOnEmptyReturnUrl
    ) throws AuthenticationException;

    /**
     * Results are reported through the two callbacks, not a return value; AppVerifierImpl never
     * invokes either.
     */
    void startVerifiedIntent(
            Intent intent,
            BindingEnvironment triggeredBy,
            SuccessCallback successCallback,
            ErrorCallback errorCallback
    );
}
