/*
 * SAML strategy that first has the KeyStoreService wrap the client builder with a TLS client
 * certificate. The wrapped builder then goes on through the callback into AuthClient's first
 * request. Any failure in that step reaches the error function wrapped in a CertificateException.
 */
package at.prilara.authclient;

import at.prilara.common.Error;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.utils.KeyStoreService;

import okhttp3.OkHttpClient;

/** Use explicitly given TLS client certificates for authentication */
public class SamlClientTlsStrategy extends SamlProcessStrategy {
    public final KeyStoreService keyStoreService;

    public SamlClientTlsStrategy(KeyStoreService keyStoreService, SamlCompletionStrategy completionStrategy) {
        super(completionStrategy);
        this.keyStoreService = keyStoreService;
    }

    @Override
    public void buildHttpClient(OkHttpClient.Builder b, BuilderCallback callback, Error errorFn) {
        KeyStoreService.WrapWithClientTlsCallback builderCallback = callback::continueWithBuilder;
        KeyStoreService.CallbackError errorCallback = t->errorFn.error(new CertificateException(t));
        keyStoreService.wrapWithClientTls(b, builderCallback, errorCallback);
    }
}
