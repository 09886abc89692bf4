/*
 * Handles responses of the eIDAS binding flow and drives its two waiting steps: scanning a QR code
 * and polling until authentication finishes. When handleResponse sees a JSON form with viewName
 * "qrCodeScanOperation", it stores the pending id, submit URL and both callbacks, then hands
 * control to the delegate. The scan comes back through resumeQrAuth, which posts the result. For
 * "waitForAuthFinished", and for a 503 with Retry-After, resumeWaitForAuth sends a GET carrying
 * the pending id in a header. The four mutable fields are written only by handleResponse, so
 * resumeQrAuth, resumeWaitForAuth and error work only after the matching branch there has run.
 */
package at.prilara.oegvat.openid;

import android.net.Uri;

import at.prilara.authclient.Header;
import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.ContextAdapter;
import at.prilara.common.OrgJsonFix;
import at.prilara.common.SignatureButtonLabel;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.utils.KeyStoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EidasForBindingProcessStrategy
        extends EidForBindingProcessStrategy
        implements QrCallback{
    public static final Logger logger = LoggerFactory.getLogger(EidasForBindingProcessStrategy.class);
    /**
     * Receives the QR scan request; the scan result must come back through resumeQrAuth on this
     * object.
     */
    public final Delegate delegate;
    public ProcessStrategy.Callback callback;
    public at.prilara.common.Error errorCallback;
    /**
     * Taken from params "pendingid" of the last QR or wait-for-auth response; the 503 retry reuses
     * this stored value.
     */
    public String pendingId;
    /**
     * Set only in the QR branch, from contextPath joined with submitEndpoint.
     */
    public String submitUrl;


    /**
     * Copies the plain label and help text values into holder objects and delegates to the
     * holder-based constructor.
     */
    @Deprecated
    public EidasForBindingProcessStrategy(boolean shouldHandle,
                                          ContextAdapter context,
                                          UserInterfaceAdapter userInterfaceAdapter,
                                          VdaClientIpcCallback vdaClientIpcCallback,
                                          KeyStoreService keyStoreInterface,
                                          VdaHeader vdaHeader,
                                          SignatureButtonLabel signatureButtonLabel,
                                          VdaHelpText vdaHelpText,
                                          BindingAuthMethod authMethod, Delegate delegate) {
        this(shouldHandle, context, userInterfaceAdapter, vdaClientIpcCallback, keyStoreInterface,
                vdaHeader,
                new SignatureButtonLabelHolder(signatureButtonLabel.getValue()),
                new VdaHelpTextHolder(vdaHelpText.getValue()), authMethod, delegate);
    }

    public EidasForBindingProcessStrategy(boolean shouldHandle,
                                          ContextAdapter context,
                                          UserInterfaceAdapter userInterfaceAdapter,
                                          VdaClientIpcCallback vdaClientIpcCallback,
                                          KeyStoreService keyStoreInterface,
                                          VdaHeader vdaHeader,
                                          SignatureButtonLabelHolder signatureButtonLabelHolder,
                                          VdaHelpTextHolder vdaHelpTextHolder,
                                          BindingAuthMethod authMethod, Delegate delegate) {
        super(shouldHandle, context, userInterfaceAdapter, vdaClientIpcCallback, keyStoreInterface,
                vdaHeader, signatureButtonLabelHolder, vdaHelpTextHolder, authMethod);
        this.delegate = delegate;
    }


    @Override
    public void resumeQrAuth(String qrResult) {
        // Post body fields are "qrCodeResult" and "pendingid"; this needs the callback and
        // submitUrl stored by the QR branch of handleResponse, since nothing else sets them.
        HashMap<String, String> form = new HashMap<>();
        form.put("qrCodeResult", qrResult);
        form.put("pendingid", pendingId);
        callback.resume(submitUrl, "post", form);
    }

    public final void resumeWaitForAuth(String url, String pendingId) {
        // Sends an empty form, so the pending id travels only in the X-BINDING-WAIT_AUTH header;
        // it uses this.callback, which is why callers store the callback first.
        var headers = new ArrayList<Header>();
        headers.add(new Header("X-BINDING-WAIT_AUTH", pendingId));
        callback.resume(url, "get", new HashMap<>(), headers);
    }

    @Override
    public boolean handleResponse(HttpUrl currentUrl, String contentType, String response, Headers headers, int statusCode, ProcessStrategy.Callback callback, at.prilara.common.Error errorCallback) {
        // A disabled strategy declines every response without reading it.
        if (!shouldHandle) {
            return false;
        }
        try {
            // Checked before JSON parsing because a 503 body need not be JSON; without a
            // Retry-After header a 503 goes on to JSON parsing.
            String retryAfter = headers.get("Retry-After");
            if (statusCode == 503 && retryAfter != null) {
                // Only a delay in whole seconds parses; any other form throws
                // NumberFormatException, which the catch below turns into a false result.
                int seconds = Integer.parseInt(retryAfter);
                // Blocks the calling thread; "Retry-After: 5" waits five seconds, then repeats the
                // GET against the current URL.
                TimeUnit.SECONDS.sleep(seconds);
                this.callback = callback;
                resumeWaitForAuth(currentUrl.toString(), pendingId);
                return true;
            }
            // A non-JSON body throws JSONException here and the method returns false.
            JSONObject content = new JSONObject(response);
            logger.debug("handleResponse: " + content);
            JSONObject form = content.optJSONObject("form");
            // A JSON body without a "form" object is not passed to the parent and yields false.
            if (form != null) {
                String contextPath = OrgJsonFix.optString(form, "contextPath");
                String submitEndpoint = OrgJsonFix.optString(form, "submitEndpoint");
                // appendEncodedPath adds the endpoint without re-escaping it, so contextPath
                // "/app" with submitEndpoint "submit" gives "/app/submit".
                Uri submitUri = Uri.parse(contextPath).buildUpon().appendEncodedPath(submitEndpoint).build();
                // "params" is required for every form, including view names that go to the parent;
                // a missing object throws NullPointerException, which is caught and yields false.
                JSONObject params = Objects.requireNonNull(content.optJSONObject("params"));
                String pendingId = OrgJsonFix.optString(params, "pendingid");
                if ("qrCodeScanOperation".equals(OrgJsonFix.optString(form, "viewName"))) {
                    // "msg" is required only for the QR view.
                    JSONObject msg = Objects.requireNonNull(content.optJSONObject("msg"));
                    var resumeInWeb = OrgJsonFix.optString(msg, "resumeInWeb");
                    this.pendingId = pendingId;
                    this.submitUrl = submitUri.toString();
                    this.callback = callback;
                    this.errorCallback = errorCallback;
                    // Returns at once; the flow continues when the delegate calls resumeQrAuth or
                    // error.
                    delegate.scanQrCode(resumeInWeb, this);
                    return true;
                } else if ("waitForAuthFinished".equals(OrgJsonFix.optString(form, "viewName"))) {
                    //just send a GET with pendingId
                    this.pendingId = pendingId;
                    this.callback = callback;
                    resumeWaitForAuth(submitUri.toString(), pendingId);
                    return true;
                } else {
                    // Any other view name is handled by the parent strategy, and its result is
                    // returned.
                    return super.handleResponse(currentUrl, contentType, response, headers, statusCode, callback, errorCallback);
                }
            }
        } catch (Throwable t) {
            if (t instanceof InterruptedException) {
                // Restores the interrupt flag that the sleep cleared.
                Thread.currentThread().interrupt();
            }
            logger.error("handleResponse: Error", t);
        }
        return false;
    }


    @Override
    public void error(Throwable error) {
        // errorCallback is set only in the QR branch, so this relays errors from the scanning
        // step.
        errorCallback.error(error);
    }

    /**
     * Implemented by the host app to show the scanner and report back through the given
     * QrCallback.
     */
    public interface Delegate {
        void scanQrCode(String resumeInWebUrl, QrCallback qrCallback);
    }


}
