/*
 * Hands the result of a SAML login to the binding client. Each completion method packs its
 * arguments into a JSON object whose type field is artifact, post or cookie. It then passes that
 * object to the binding callback on a new thread, so the caller returns before the binding
 * resumes. If building the JSON fails, the error is logged and reported as an InternalException,
 * and the callback is not called.
 */
package at.prilara.common.saml;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.authclient.LogHelper;
import at.prilara.bindingclient.Delegate;
import at.prilara.common.Error;
import at.prilara.common.exception.internal.InternalException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlToBindingCompletionStrategy implements SamlCompletionStrategy {
    public static final Logger logger = LoggerFactory.getLogger(SamlToBindingCompletionStrategy.class);

    public final Error errorHandler;
    public final Delegate.Callback callback;

    public SamlToBindingCompletionStrategy(Error errorHandler, Delegate.Callback callback) {
        this.errorHandler = errorHandler;
        this.callback = callback;
    }

    /**
     * All three resume methods pass the JSON unchanged to the same callback method; only the type
     * field tells the cases apart.
     */
    private void resumeArtifact(JSONObject json) {
        callback.resumeBindingWithSamlAssertion(json);
    }

    private void resumeCookie(JSONObject json) {
        callback.resumeBindingWithSamlAssertion(json);
    }

    private void resumePost(JSONObject json) {
        callback.resumeBindingWithSamlAssertion(json);
    }

    @Override
    public boolean completeArtifact(String url, String samlArtifact, String relayState) {
        LogHelper.logConcatenated("completeArtifact: ", url, logger);
        try {
            final JSONObject json = new JSONObject()
                    .put("type", "artifact")
                    .put("url", url)
                    .put("samlArtifact", samlArtifact)
                    .put("relayState", relayState);
            // True means the artifact was taken, not that the binding resumed; anything that fails
            // later does so on the new thread.
            new Thread(() -> resumeArtifact(json)).start();
            return true;
        } catch (JSONException e) {
            logger.error("completeArtifact", e);
            errorHandler.error(new InternalException(e));
        }

        // Reached only when building the JSON threw.
        return false;
    }

    @Override
    public boolean completePost(String url, String samlResponse, String relayState) {
        LogHelper.logConcatenated("completePost: ", url, logger);
        try {
            final JSONObject json = new JSONObject()
                    .put("type", "post")
                    .put("url", url)
                    .put("samlResponse", samlResponse)
                    .put("relayState", relayState);
            new Thread(() -> resumePost(json)).start();
            return true;
        } catch (JSONException e) {
            logger.error("completePost", e);
            errorHandler.error(new InternalException(e));
        }
        return false;
    }

    /**
     * Unlike the other two methods this returns nothing, so a JSON failure shows only through the
     * error handler.
     */
    @Override
    public void completeCookie(String url, String cookie) {
        LogHelper.logConcatenated("completeCookie: ", url, logger);
        try {
            final JSONObject json = new JSONObject()
                    .put("type", "cookie")
                    .put("url", url)
                    .put("cookie", cookie);
            new Thread(() -> resumeCookie(json)).start();
        } catch (JSONException e) {
            logger.error("completeCookie", e);
            errorHandler.error(new InternalException(e));
        }
    }
}
