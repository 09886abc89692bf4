/*
 * A SAML process strategy that hands signature steps to a VdaClient. A JSON response with "v" and
 * "reqID" starts a client with that JSON. A redirect whose location carries an "slcommand" query
 * parameter resumes a client with that command. Each case builds a new VdaClient around a
 * VdaToSamlDelegate, runs it on its own thread and returns true at once. Every other response or
 * redirect goes to SamlProcessStrategy.
 */
package at.prilara.oegvat.saml;

import android.net.Uri;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.authclient.SamlProcessStrategy;
import at.prilara.common.ContextAdapter;
import at.prilara.common.SignatureButtonLabel;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClient;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.oegvat.vda.VdaToSamlDelegate;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlStartVdaStrategy extends SamlProcessStrategy {
    public static final Logger logger = LoggerFactory.getLogger(SamlStartVdaStrategy.class);
    public final SignatureButtonLabelHolder buttonLabel;
    public final VdaHelpTextHolder helpText;
    public final ContextAdapter context;
    public final VdaClientIpcCallback ipcCallback;
    /**
     * Used by every VdaClient this class starts, in place of any error callback passed to the
     * handler methods.
     */
    public final at.prilara.common.Error errorCallback;

    //legacy constructor
    @Deprecated
    public SamlStartVdaStrategy(
            VdaHeader vdaHeader,
            VdaHelpText vdaHelpText,
            SignatureButtonLabel buttonLabel,
            VdaClientIpcCallback ipcCallback,
            at.prilara.common.Error errorCallback, ContextAdapter context, SamlCompletionStrategy completionStrategy) {
        // Copies the plain help text and label values into holder objects and delegates to the
        // holder-based constructor.
        this(
                vdaHeader,
                new VdaHelpTextHolder(vdaHelpText.getValue()),
                new SignatureButtonLabelHolder(buttonLabel.getValue()),
                ipcCallback, errorCallback, context, completionStrategy);
    }

    public SamlStartVdaStrategy(
            VdaHeader vdaHeader,
            VdaHelpTextHolder vdaHelpText,
            SignatureButtonLabelHolder buttonLabelHolder,
            VdaClientIpcCallback ipcCallback,
            at.prilara.common.Error errorCallback, ContextAdapter context, SamlCompletionStrategy completionStrategy) {
        super(completionStrategy);
        this.errorCallback = errorCallback;
        this.buttonLabel = buttonLabelHolder;
        this.helpText = vdaHelpText;
        this.context = context;
        // vdaHeader is not declared here; it is set on a field the parent provides.
        this.vdaHeader = vdaHeader;
        this.ipcCallback = ipcCallback;
    }

    public final void startVdaClient(JSONObject jsonObject, ProcessStrategy.Callback callback) {
        logger.debug("handleResponse: Starting VDA client");
        // A new client is created for each call, so nothing links a started client to a later
        // resume.
        VdaClient client = new VdaClient(new VdaToSamlDelegate(errorCallback, callback), context, ipcCallback, buttonLabel, helpText);
        // Runs on a new thread, so the caller is not blocked while the client works.
        new Thread(() -> client.start(jsonObject)).start();
    }


    @Override
    public boolean handleRedirect(Uri location, Headers headers, ProcessStrategy.Callback callback, at.prilara.common.Error errorCallback) {
        // Redirects without this parameter go unchanged to the parent strategy.
        String slRequest = location.getQueryParameter("slcommand");
        if (slRequest == null) {
            logger.debug("handleRedirect: retuning false");
            return super.handleRedirect(location, headers, callback, errorCallback);
        }
        logger.debug("callVdaClient: " + slRequest);
        // The error argument of this method is passed only to the parent; the client reports
        // errors to the constructor's errorCallback.
        VdaClient client = new VdaClient(new VdaToSamlDelegate(this.errorCallback, callback), context, ipcCallback, buttonLabel, helpText);
        new Thread(() -> client.resume(slRequest)).start();
        return true;

    }

    @Override
    public boolean handleResponse(HttpUrl currentUrl, String contentType, String response, Headers headers, int statusCode, ProcessStrategy.Callback callback, at.prilara.common.Error errorCallback) throws Exception {
        logger.debug(String.format("handleResponse: %s", contentType));
        // Cheap check before parsing: a body like "  {...}" passes, while arrays, text, a null
        // body or a missing content type go to the parent.
        if (contentType != null && response != null && response.trim().startsWith("{")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Both keys must be present; a JSON object with only "v" is left to the parent.
                if (jsonObject.has("v") && jsonObject.has("reqID")) {
                    this.startVdaClient(jsonObject, callback);

                    return true;

                } else {
                    return super.handleResponse(currentUrl, contentType, response, headers, statusCode, callback, errorCallback);
                }
            } catch (JSONException e) {
                return super.handleResponse(currentUrl, contentType, response, headers, statusCode, callback, errorCallback);
            }
        } else {
            return super.handleResponse(currentUrl, contentType, response, headers, statusCode, callback, errorCallback);
        }
    }
}
