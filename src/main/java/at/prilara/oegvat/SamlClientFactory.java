/*
 * Builds AuthClient objects for the login flows of this package: binding authentication over eID,
 * OpenID, SAML answered with a JWT or a TLS client key, and SAML for a binding, either by QR code
 * or by starting the VDA. Each method pairs a delegate that receives the outcome with a process
 * strategy that runs the steps. The keystore, HTTP builder, UI, context and IPC objects given to
 * the constructor are handed into those strategies. A fresh client is made on each call, and the
 * binding delegates then call startAuth on it.
 */
package at.prilara.oegvat;

import androidx.annotation.NonNull;

import at.prilara.authclient.AuthClient;
import at.prilara.authclient.SamlClientTlsStrategy;
import at.prilara.authclient.SamlProcessStrategy;
import at.prilara.bindingclient.Delegate;
import at.prilara.bindingclient.Delegate.Callback;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.ContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.LoginException;
import at.prilara.common.saml.SamlJwtAuthnStrategy;
import at.prilara.common.saml.SamlSetJwtIdpCookieStrategy;
import at.prilara.common.saml.SamlToBindingCompletionStrategy;
import at.prilara.common.saml.SamlToBindingDelegate;
import at.prilara.common.saml.SamlToCordovaCompletion;
import at.prilara.common.saml.SamlToCordovaDelegate;
import at.prilara.oegvat.openid.EidForBindingProcessStrategy;
import at.prilara.oegvat.openid.EidOpenIdProcessStrategy;
import at.prilara.oegvat.openid.UserInterfaceAdapter;
import at.prilara.oegvat.saml.SamlStartVdaStrategy;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.KeyStoreService;

import java.util.Map;

public class SamlClientFactory {

    final public KeyStoreService keyStoreService;
    /**
     * Shared by every client built here except the OpenID one, which gets its own
     * DefaultHttpClientBuilder.
     */
    final public HttpClientBuilder httpClientBuilder;
    final public UserInterfaceAdapter uiAdapter;
    final public ContextAdapter contextAdapter;
    final public VdaClientIpcCallback ipcCallback;

    public SamlClientFactory(KeyStoreService keyStoreService, HttpClientBuilder httpClientBuilder, VdaClientIpcCallback ipcCallback, UserInterfaceAdapter uiAdapter, ContextAdapter contextAdapter) {
        this.keyStoreService = keyStoreService;
        this.httpClientBuilder = httpClientBuilder;
        this.uiAdapter = uiAdapter;
        this.contextAdapter = contextAdapter;
        this.ipcCallback = ipcCallback;
    }

    /**
     * Binding authentication over eID. A success redirect URL goes to
     * callback.resumeBindingWithAuthHandlerResponse so the binding can continue, and a failure
     * reaches error wrapped in a LoginException.
     */
    public AuthClient createAuthClientForBinding(@NonNull final String bindingUrl, @NonNull final Error error, @NonNull final Callback callback, @NonNull final EidForBindingProcessStrategy eidBindingProcessStrategy) {
        at.prilara.authclient.Delegate delegate = new at.prilara.authclient.Delegate() {
            @Override
            public void success(String redirectUrl) {
                callback.resumeBindingWithAuthHandlerResponse(redirectUrl);
            }

            @Override
            public void error(Throwable throwable, Map<String, String> errorParams) {
                error.error(new LoginException(throwable));
            }
        };

        // The caller's own strategy object gets the URL and is then handed to the client, so a
        // strategy reused across calls keeps the most recent bindingUrl.
        eidBindingProcessStrategy.setBindingUrl(bindingUrl);
        return new AuthClient(delegate, eidBindingProcessStrategy, httpClientBuilder);

    }

    /**
     * OpenID login. The caller supplies the delegate, and the strategy is built here with the
     * sign-and-send label, the default help text and the three flags, passed in the order active
     * binding, hide consent, handle redirects.
     */
    public AuthClient createAuthClientForOpenId(final boolean hasActiveBinding, @NonNull final String bindingToken, @NonNull final VdaHeader vdaHeader, @NonNull final at.prilara.authclient.Delegate authClientDelegate, final boolean hideConsent, final boolean handleRedirects) {
        final EidOpenIdProcessStrategy eidOpenIdProcessStrategy =
                new EidOpenIdProcessStrategy(contextAdapter,
                        uiAdapter,
                        ipcCallback,
                        keyStoreService,
                        vdaHeader,
                        bindingToken,
                        SignatureButtonLabelHolder.SIGN_SEND,
                        VdaHelpTextHolder.DEFAULT, hasActiveBinding, hideConsent, handleRedirects);
        // Uses a new DefaultHttpClientBuilder rather than the shared httpClientBuilder field.
        return new AuthClient(authClientDelegate, eidOpenIdProcessStrategy, new DefaultHttpClientBuilder());
    }

    /**
     * SAML login that answers the server's challenge with a JWT signed by the binding key.
     */
    public AuthClient createAuthClientForJwtBindingKey(@NonNull final at.prilara.common.Delegate delegate, final boolean openExternal,
                                                       final boolean returnSuccessUrl, final Map<String, String> extraQueryParams,
                                                       @NonNull final JsonObjectSuccess success, @NonNull final Error error) {
        // The completion bundles the caller's delegate, callbacks and URL options and goes only to
        // the JWT strategy. SamlToCordovaDelegate gets just the context and error.
        final SamlToCordovaCompletion completion = new SamlToCordovaCompletion(delegate, openExternal, returnSuccessUrl, extraQueryParams, success, error);
        return new AuthClient(new SamlToCordovaDelegate(contextAdapter, error), new SamlJwtAuthnStrategy(keyStoreService, error, contextAdapter, completion), httpClientBuilder);
    }

    /**
     * SAML login by TLS client authentication with the binding key (keys made before JWT login).
     */
    public AuthClient createAuthClientForX509Binding(@NonNull final at.prilara.common.Delegate delegate, final boolean openExternal,
                                                     final boolean returnSuccessUrl, final Map<String, String> extraQueryParams,
                                                     @NonNull final JsonObjectSuccess success, @NonNull final Error error) {
        // Same completion and delegate setup as createAuthClientForJwtBindingKey. Only the
        // strategy differs: it is given the keystore for TLS client authentication instead of
        // producing a JWT.
        final SamlToCordovaCompletion completion = new SamlToCordovaCompletion(delegate, openExternal, returnSuccessUrl, extraQueryParams, success, error);
        return new AuthClient(new SamlToCordovaDelegate(contextAdapter, error), new SamlClientTlsStrategy(keyStoreService, completion), httpClientBuilder);
    }

    /**
     * For callers holding a VdaHelpText: its value is wrapped in a new VdaHelpTextHolder and the
     * call goes to the overload below.
     */
    @Deprecated
    public AuthClient createSamlClientForBinding(@NonNull final Error error, @NonNull final String jwtIdpValue, @NonNull final VdaHeader vdaHeader, @NonNull final VdaHelpText vdaHelpText, @NonNull final Callback callback, @NonNull final BindingAuthMethod bindingAuthMethod) {
        return createSamlClientForBinding(error, jwtIdpValue, vdaHeader, new VdaHelpTextHolder(vdaHelpText.getValue()), callback, bindingAuthMethod);
    }

    public AuthClient createSamlClientForBinding(@NonNull final Error error, @NonNull final String jwtIdpValue, @NonNull final VdaHeader vdaHeader, @NonNull final VdaHelpTextHolder vdaHelpTextHolder, @NonNull final Callback callback, @NonNull final BindingAuthMethod bindingAuthMethod) {

        // This delegate and the completion strategy below serve both branches, so whichever
        // strategy runs gets the same error and callback objects.
        final SamlToBindingDelegate samlToBindingDelegate = new SamlToBindingDelegate(error, contextAdapter);
        final SamlToBindingCompletionStrategy samlToBindingCompletionStrategy = new SamlToBindingCompletionStrategy(error, callback);
        final SamlProcessStrategy samlProcessStrategy;
        // QR_CODE picks SamlSetJwtIdpCookieStrategy, the only branch that receives jwtIdpValue.
        // Any other value, null included, fails this == test and picks SamlStartVdaStrategy with
        // the help text, the sign-and-send label and the IPC callback.
        if (bindingAuthMethod == BindingAuthMethod.QR_CODE) {
            samlProcessStrategy = new SamlSetJwtIdpCookieStrategy(vdaHeader, samlToBindingCompletionStrategy, jwtIdpValue);
        } else {
            samlProcessStrategy = new SamlStartVdaStrategy(vdaHeader, vdaHelpTextHolder, SignatureButtonLabelHolder.SIGN_SEND, ipcCallback, error, contextAdapter, samlToBindingCompletionStrategy);
        }

        return new AuthClient(samlToBindingDelegate, samlProcessStrategy, httpClientBuilder);

    }
}
