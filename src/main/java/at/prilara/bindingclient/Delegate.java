package at.prilara.bindingclient;

import at.prilara.common.BindingAuthMethod;
import at.prilara.common.Error;

/**
 * Authenticates the user when the binding service asks for it, then resumes the binding through
 * the Callback.
 */
public interface Delegate {
    /** Resumes the binding after the authentication. */
    interface Callback {
        void resumeBindingWithAuthHandlerResponse(String redirectUrl);

        void resumeBindingWithSamlAssertion(org.json.JSONObject message);
    }

    void callAgainAfterAuth(String serviceUrl, String authHandlerUrl, Error error, Callback callback,
                            BindingAuthMethod authMethod);

    void callAgainAfterSamlAuth(String location, Error error, Callback callback);

    void setJwtValue(String jwtValue);
}
