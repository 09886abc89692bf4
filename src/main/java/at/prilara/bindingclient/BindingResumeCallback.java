/*
 * Resumes a paused binding after authentication, in one of two ways. The first passes an auth
 * handler's response to the client. The second cashes in a SAML assertion and then fetches params
 * and generates keys. Every failure goes to the stored error callback, wrapped by
 * BindingClientException.build with the client's contextAdapter, instead of being thrown to the
 * caller. All fields are fixed at construction and passed through unchanged.
 */
package at.prilara.bindingclient;

import at.prilara.common.BindingAuthMethod;
import at.prilara.common.exception.general.BindingClientException;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class BindingResumeCallback implements Delegate.Callback {
    public final BindingClient client;
    public final OkHttpClient okHttpClient;
    public final String serviceUrl;
    public final BindingAuthMethod authMethod;
    public final BindingClient.Success success;
    public final at.prilara.common.Error error;

    public BindingResumeCallback(BindingClient client, OkHttpClient okHttpClient,
                                 String serviceUrl, BindingAuthMethod authMethod,
                                 BindingClient.Success success, at.prilara.common.Error error) {
        this.client = client;
        this.okHttpClient = okHttpClient;
        this.serviceUrl = serviceUrl;
        this.authMethod = authMethod;
        this.success = success;
        this.error = error;
    }

    @Override
    public void resumeBindingWithAuthHandlerResponse(String authHandlerResponse) {
        try {
            client.resumeBindingWithAuthHandler(okHttpClient, authHandlerResponse, success);
        } catch (Exception e) {
            final String msg = "resumeBindingWithAuthHandlerResponse: error";
            BindingClient.logger.error(msg, e);
            error.error(BindingClientException.build(e, client.contextAdapter));
        }
    }

    @Override
    public void resumeBindingWithSamlAssertion(JSONObject positiveResponse) {
        try {
            BindingClient.logger.debug("resumeBindingWithSamlAssertion: Starting: " + serviceUrl);
            // This must run before fetchParamsAndGenerateKeys and on the same okHttpClient. For a
            // "cookie" message it stores the cookie in that client's cookie jar, so the following
            // requests carry it.
            new SamlClient().cashInAssertion(okHttpClient, positiveResponse);
            client.fetchParamsAndGenerateKeys(serviceUrl, okHttpClient, authMethod, success, error);
            BindingClient.logger.debug("resumeBindingWithSamlAssertion: Success");
        } catch (Throwable e) {
            BindingClient.logger.error("resumeBindingWithSamlAssertion: error", e);
            error.error(BindingClientException.build(e, client.contextAdapter));
        }
    }
}
