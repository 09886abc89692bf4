/*
 * Drives the eID part of an OpenID login. It adds fixed headers to each request and watches
 * X-authHandlerOp response headers to decide when JSON bodies belong to the auth handler. Each
 * such body either goes to a VdaClient, when X-SL20Operation is present, or is parsed into an
 * EidProcessDto and dispatched on its view name. The dispatch shows UI screens, signs a binding
 * challenge through KeyStoreService, or POSTs parameters back to the DTO's submit URL on a new
 * thread. shouldHandle and spFriendlyName are mutable state carried across responses, so
 * recordResponse must see a "start" header before handleResponse acts on anything. Failures reach
 * the caller through the Error callback, with server codes mapped by toAuthHandlerError.
 */
package at.prilara.oegvat.openid;

import android.net.Uri;

import at.prilara.authclient.Header;
import at.prilara.authclient.OpenIdProcessStrategy;
import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.ContextAdapter;
import at.prilara.common.SignatureButtonLabel;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClient;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.BindingDoesNotExistException;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.detail.NoMandateAvailableException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.oegvat.vda.VdaToOpenIdDelegate;
import at.prilara.utils.KeyStoreService;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EidOpenIdProcessStrategy extends OpenIdProcessStrategy {

    public static final Logger logger = LoggerFactory.getLogger(EidOpenIdProcessStrategy.class);

    /**
     * recordResponse sets shouldHandle when this header's value is "start" and clears it when the
     * value is "end".
     */
    private static final String HEADER_AUTHHANDLER_OP = "X-authHandlerOp";
    /**
     * Only its presence is checked: when set, the body is a VDA request for VdaClient rather than
     * an eID view.
     */
    private static final String HEADER_SL20_OPERATION = "X-SL20Operation";

    public final ContextAdapter contextAdapter;
    public final UserInterfaceAdapter userInterfaceAdapter;
    public final VdaClientIpcCallback ipcCallback;
    public final VdaHeader vdaHeader;
    public final KeyStoreService keyStoreService;
    /**
     * Sent as X-Binding-Token on every request built by getRequestHeaders.
     */
    public final String bindingToken;

    public final SignatureButtonLabelHolder signatureButtonLabelHolder;
    public final VdaHelpTextHolder helpTextHolder;
    /**
     * Decides whether a binding challenge is signed at once in performEidAction, and whether
     * binding-related error codes become BindingDoesNotExistException or CertificateException.
     */
    public final boolean hasActiveBinding;
    /**
     * When true, showAuthSelection skips the consent screen, and onSignError treats a user
     * cancellation as a hard error instead of resuming.
     */
    public final boolean hideConsent;

    // True after an X-authHandlerOp "start" header, false after an "end" header
    public boolean shouldHandle = false;
    /**
     * Stays null until showAuthSelection sees useBindingAuth offered; it is then the consent's
     * friendlyName, which is also null without a consent. It is passed to the key store when a
     * challenge is signed.
     */
    public String spFriendlyName;

    @Deprecated
    public EidOpenIdProcessStrategy(
            ContextAdapter contextAdapter,
            UserInterfaceAdapter userInterfaceAdapter,
            VdaClientIpcCallback ipcCallback,
            KeyStoreService keyStoreService,
            VdaHeader vdaHeader,
            String bindingToken,
            SignatureButtonLabel cardButtonLabel,
            VdaHelpText cardButtonHelpText,
            boolean hasActiveBinding,
            boolean hideConsent) {
        // Always enables redirect handling, and calls getValue on both label and help text, so
        // neither may be null.
        this(
                contextAdapter,
                userInterfaceAdapter,
                ipcCallback,
                keyStoreService,
                vdaHeader,
                bindingToken,
                new SignatureButtonLabelHolder(cardButtonLabel.getValue()),
                new VdaHelpTextHolder(cardButtonHelpText.getValue()),
                hasActiveBinding,
                hideConsent,
                true
        );
    }

    public EidOpenIdProcessStrategy(
            ContextAdapter contextAdapter,
            UserInterfaceAdapter userInterfaceAdapter,
            VdaClientIpcCallback ipcCallback,
            KeyStoreService keyStoreService,
            VdaHeader vdaHeader,
            String bindingToken,
            SignatureButtonLabelHolder signatureButtonLabelHolder,
            VdaHelpTextHolder helpTextHolder,
            boolean hasActiveBinding,
            boolean hideConsent,
            boolean handleRedirects
    ) {
        super(handleRedirects);
        this.contextAdapter = contextAdapter;
        this.userInterfaceAdapter = userInterfaceAdapter;
        this.ipcCallback = ipcCallback;
        this.keyStoreService = keyStoreService;
        this.vdaHeader = vdaHeader;
        this.bindingToken = bindingToken;
        this.signatureButtonLabelHolder = signatureButtonLabelHolder;
        this.helpTextHolder = helpTextHolder;
        this.hasActiveBinding = hasActiveBinding;
        this.hideConsent = hideConsent;
    }

    /**
     * Codes userstore.03, 1200 and 1201 mean a binding problem: without an active binding they
     * give BindingDoesNotExistException, with one CertificateException("Error code: 1200"). 1005
     * gives UserCancellationException. Any other code, e.g. "42" with message "x", gives "Internal
     * Error. Code: 42 Message: x"; a null or empty message is left out, and a null code gives a
     * fixed UnexpectedErrorException.
     */
    public final Throwable toAuthHandlerError(String errorCode, String errorMessage) {
        if (errorCode == null)
            return new UnexpectedErrorException("AuthHandler sent unknown error code");

        switch (errorCode) {
            case "userstore.03":
            case "1200":
            case "1201":
                if (!hasActiveBinding)
                    return new BindingDoesNotExistException();
                return new CertificateException("Error code: " + errorCode);
            case "1005":
                return new UserCancellationException();
            default:
                String message = "Internal Error. Code: " + errorCode;
                if (errorMessage != null && !errorMessage.equals(""))
                    message += " Message: " + errorMessage;

                return new UnexpectedErrorException(message);
        }
    }

    @Override
    public boolean handleRedirect(Uri uri, Headers headers, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        recordRedirectUriState(uri);

        // The header value is treated as an error code with no message, so unknown codes produce
        // only "Internal Error. Code: …".
        String authHandlerError = headers.get("X-authHandlerError");
        if (authHandlerError != null) {
            logger.warn("handleRedirect: AuthHandler Error: " + authHandlerError);
            error.error(toAuthHandlerError(authHandlerError, null));
            // Returns true only after an error was reported; any redirect without the header
            // returns false.
            return true;
        }

        return false;
    }

    @Override
    public void recordResponse(Headers headers) {
        super.recordResponse(headers);

        // Two separate checks: any other value or a missing header leaves shouldHandle as it was.
        if (Objects.equals(headers.get(HEADER_AUTHHANDLER_OP), "start")) {
            shouldHandle = true;
        }

        if (Objects.equals(headers.get(HEADER_AUTHHANDLER_OP), "end")) {
            shouldHandle = false;
        }
    }

    @Override
    public Collection<Header> getRequestHeaders() {
        // Accept-Language is fixed to German, and the VDA header is re-read on each call.
        return Arrays.asList(
                new Header("Accept", "application/json"),
                new Header("SL2ClientType", "nativeApp"),
                new Header("X-Binding-Token", bindingToken),
                new Header("X-MOA-VDA", vdaHeader.asString()),
                new Header("Accept-Language", "de")
        );
    }

    @Override
    public boolean handleResponse(HttpUrl httpUrl, String contentType, String body, Headers headers, int statusCode, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        // Before a "start" header or after an "end" header the body is left alone.
        if (!shouldHandle) {
            return false;
        }

        try {
            // A body that is not a JSON object throws here and ends in the catch below.
            JSONObject json = new JSONObject(body);
            logger.debug("handleResponse: " + json);

            String vdaServerName = headers.get(HEADER_SL20_OPERATION);
            if (vdaServerName != null) {
                // The delegate routes VdaClient results to this flow's callback and error.
                VdaToOpenIdDelegate delegate = new VdaToOpenIdDelegate(callback, error);
                VdaClient vdaClient = new VdaClient(
                        delegate,
                        contextAdapter,
                        ipcCallback,
                        signatureButtonLabelHolder,
                        helpTextHolder);
                vdaClient.start(json);
            } else {
                EidProcessDto dto = new EidProcessDto(json);
                performEidAction(dto, callback, error);
            }

            // True once dispatched; results arrive later through the callbacks.
            return true;
        } catch (Throwable e) {
            // JSON errors while building the DTO and IOException for a bad view name are only
            // logged; handleResponse returns false and nothing is sent to error.
            logger.error("handleResponse: Error", e);
            return false;
        }
    }

    /**
     * Executes the specified action for an element of the {@link EidProcessDto}
     *
     * @throws IOException If the view cannot be determined or the view is unknown
     */
    public void performEidAction(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error) throws IOException {
        // A binding challenge combined with an active binding wins over the view name. Otherwise
        // the view name is matched by substring in this order: authSelection, bindingAuth,
        // mandateSelection, error_message. A name such as "x_authSelection_bindingAuth" therefore
        // goes to auth selection.
        final String viewName = dto.viewName;
        logger.info("performEidAction for view '{}', hasActiveBinding '{}', dtoBindingChallenge '{}'", viewName, hasActiveBinding, dto.getBindingChallenge());
        // With an active binding, a binding challenge is signed right away
        if (dto.getBindingChallenge() != null && hasActiveBinding) {
            logger.debug("performEidAction: Start binding auth");
            KeyStoreService.SignJwsCallback onSigned = jws -> onSignedChallenge(dto, callback, jws);
            KeyStoreService.CallbackError onError = signErr -> onSignError(dto, callback, error, signErr);
            Payload payload = new Payload(Objects.requireNonNull(dto.getBindingChallenge()));

            // The result comes back through onSigned or onError; spFriendlyName is null if no auth
            // selection step set it first.
            keyStoreService.signJwsForEidAuth(contextAdapter.getAppName(), spFriendlyName, payload, onSigned, onError);
        } else {
            if (viewName == null)
                throw new IOException("Can't continue, view name is null");

            if (viewName.contains("authSelection")) {
                showAuthSelection(dto, callback, error);
            } else if (viewName.contains("bindingAuth")) {
                // With a consent the user must accept first; without one, useBindingAuth=true is
                // posted directly.
                if (dto.getConsent() != null) {
                    showUserConsent(dto, callback, error);
                } else {
                    performActionFor(dto, EidProcessAction.USE_BINDING_AUTH, "true", callback);
                }
            } else if (viewName.contains("mandateSelection")) {
                if (dto.getMandates().size() > 0) {
                    // The same cancel callback serves the mandate screen and any consent screen
                    // opened after a mandate is chosen.
                    UserInterfaceAdapter.CancelCallback cancelUiCallback = cancelCallbackFor(dto, callback, error);
                    userInterfaceAdapter.showMandateSelection(
                            dto,
                            performActionCallbackFor(dto, callback, cancelUiCallback),
                            cancelUiCallback
                    );
                } else {
                    error.error(new NoMandateAvailableException(dto.getNoMandates()));
                }
            } else if (viewName.contains("error_message")) {
                // The consent screen is hidden before the error is reported; the code and message
                // come from the DTO's msg object.
                userInterfaceAdapter.hideUserConsent();
                error.error(toAuthHandlerError(dto.getErrorCode(), dto.getErrorMessage()));
            } else {
                throw new IOException("Can't continue, no valid view name: " + viewName);
            }
        }
    }

    /**
     * Continues with binding auth if the server offers it (showing the consent first when required),
     * otherwise with eID
     */
    public void showAuthSelection(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        logger.info("showAuthSelection with hideConsent '{}', dtoHasConsent '{}', actions '{}'",
                hideConsent, dto.getConsent() != null, dto.actions);

        // Binding auth is preferred when the server offers both it and eID.
        if (dto.actions.contains(EidProcessAction.USE_BINDING_AUTH)) {
            spFriendlyName = dto.getSpFriendlyName();
            if (hideConsent || dto.getConsent() == null) {
                performActionFor(dto, EidProcessAction.USE_BINDING_AUTH, "true", callback);
            } else {
                showUserConsent(dto, callback, error);
            }
        } else if (dto.actions.contains(EidProcessAction.USE_EID)) {
            performActionFor(dto, EidProcessAction.USE_EID, "true", callback);
        } else {
            logger.error("showAuthSelection: useBindingAuth and useEid are not set");
            // With neither action offered, a device with an active binding gets an unexpected
            // error; one without a binding gets BindingDoesNotExistException.
            error.error(
                    hasActiveBinding ?
                            new UnexpectedErrorException("useBindingAuth not set")
                            : new BindingDoesNotExistException());
        }
    }

    /**
     * Accepting posts useBindingAuth with the chosen flags. Cancelling posts stopAuthProcess on a
     * new thread and then reports UserCancellationException.
     */
    public final void showUserConsent(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        logger.info("showUserConsent called");
        UserInterfaceAdapter.CancelCallback cancelUiCallback = () -> stopAndReportCancelAsync(dto, callback, error);
        UserInterfaceAdapter.ConsentAcceptCallback acceptUiConsent = (storeConsent, useMandate) -> performBindingAuthWithFlags(dto, callback, storeConsent, useMandate);
        userInterfaceAdapter.showUserConsent(dto, acceptUiConsent, cancelUiCallback);
    }

    private void stopAndReportCancelAsync(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        new Thread(() -> stopAndReportCancel(dto, callback, error)).start();
    }

    /**
     * Flags are added only when true, into the DTO's own map, so keys from earlier calls on the
     * same DTO stay in it.
     */
    private void performBindingAuthWithFlags(EidProcessDto dto, ProcessStrategy.Callback callback, boolean storeConsent, boolean useMandate) {
        Map<String, String> postParams = dto.getPostParams();
        if (storeConsent) {
            postParams.put("storeConsent", "true");
        }
        if (useMandate) {
            postParams.put("useMandate", "true");
        }
        performAction(postParams, EidProcessAction.USE_BINDING_AUTH, "true", dto.submitUrl, callback);
    }

    private void stopAndReportCancel(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        // performActionStop only starts its request on another thread, so the cancellation may be
        // reported before the stop request is sent.
        performActionStop(dto, callback);
        error.error(new UserCancellationException());
    }

    private void onSignedChallenge(EidProcessDto dto, ProcessStrategy.Callback callback, JWSObject jws) {
        // The serialized JWS is posted as challengeResponse, and only then is the consent screen
        // hidden.
        performActionFor(dto, EidProcessAction.CHALLENGE_RESPONSE, jws.serialize(), callback);
        userInterfaceAdapter.hideUserConsent();
    }

    private void onSignError(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error, Throwable throwable) {
        // When the consent screen is in use, a cancelled signature is not fatal. Resuming reruns
        // performEidAction with the same DTO, which signs the unchanged challenge again.
        if (!hideConsent && throwable instanceof UserCancellationException) {
            logger.info("UserCancellationException from KeyStoreService#signJws", throwable);
            ResumeCallback resumeCallback = () -> resumeEidAction(dto, callback, error, throwable);
            userInterfaceAdapter.cancelBiometricAuth(resumeCallback);
        } else {
            logger.error("Error from KeyStoreService#signJws", throwable);
            // Any other sign failure stops the process on the server, hides the consent and
            // reports the original throwable.
            performActionStop(dto, callback);
            userInterfaceAdapter.hideUserConsent();
            error.error(throwable);
        }
    }

    private void resumeEidAction(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error, Throwable throwable) {
        try {
            performEidAction(dto, callback, error);
        } catch (IOException ioException) {
            // Logs the original sign error but reports the IOException from the resumed attempt.
            logger.error("Error while resuming ", throwable);
            error.error(ioException);
        }
    }

    public interface ResumeCallback {
        void invoke();
    }

    public UserInterfaceAdapter.PerformActionCallback performActionCallbackFor(EidProcessDto dto, ProcessStrategy.Callback callback, UserInterfaceAdapter.CancelCallback cancelCallback) {
        // The action picked in the UI is posted, after a consent step if the DTO activates
        // storeConsent.
        return action -> performActionWithConsent(dto, callback, cancelCallback, action);
    }

    private void performActionWithConsent(EidProcessDto dto, ProcessStrategy.Callback callback, UserInterfaceAdapter.CancelCallback cancelCallback, EidProcessAction action) {
        Map<String, String> postParams = dto.getPostParams();
        // hasUiOptionActivated is true only for a string that parses as boolean true, e.g. "true"
        // or "TRUE".
        if (dto.hasUiOptionActivated("storeConsent")) {
            UserInterfaceAdapter.ConsentAcceptCallback acceptUiConsent = (storeConsent, useMandate) -> storeConsentAndPerform(postParams, action, dto, callback, storeConsent, useMandate);
            userInterfaceAdapter.showUserConsent(dto, acceptUiConsent, cancelCallback);
        } else {
            performAction(postParams, action, "true", dto.submitUrl, callback);
        }
    }

    /**
     * Same flag handling as performBindingAuthWithFlags, but posts whatever action the user
     * picked.
     */
    private void storeConsentAndPerform(Map<String, String> postParams, EidProcessAction action, EidProcessDto dto, ProcessStrategy.Callback callback, boolean storeConsent, boolean useMandate) {
        if (storeConsent) {
            postParams.put("storeConsent", "true");
        }
        if (useMandate) {
            postParams.put("useMandate", "true");
        }
        performAction(postParams, action, "true", dto.submitUrl, callback);
    }

    public UserInterfaceAdapter.CancelCallback cancelCallbackFor(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        return () -> signErrorAsync(dto, callback, error);
    }

    private void signErrorAsync(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        new Thread(() -> cancelAndReport(dto, callback, error)).start();
    }

    private void cancelAndReport(EidProcessDto dto, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        performActionStop(dto, callback);
        error.error(new UserCancellationException());
    }

    public static void resumeWithPostParams(ProcessStrategy.Callback callback, EidProcessDto dto, Map<String, String> postParams) {
        // The stop request goes through resumeIgnoringErrors, unlike ordinary actions, which use
        // resume.
        callback.resumeIgnoringErrors(dto.submitUrl, "post", postParams);
    }

    /**
     * Performs a POST request with the provided information
     *
     * @param postParams mutable post parameters
     * @param action     the action which should be submitted, will be added to the parameters as
     *                   key-value pair: (action.getJsonName(), value)
     * @param value      the value for the action which should be submitted, will be added to the parameters as
     *                   key-value pair: (action.getJsonName(), value)
     */
    public void performAction(Map<String, String> postParams, EidProcessAction action, String value, final String submitUrl,
                              final ProcessStrategy.Callback callback) {
        logger.info("performAction '{}', '{}'", action, value);
        // Overwrites any earlier value under the same key; postParams is usually the DTO's own
        // map, so the change stays with the DTO.
        postParams.put(action.getJsonName(), value);
        // Returns before the request runs; the POST is made on a new thread.
        new Thread(() -> callback.resume(submitUrl, "post", postParams)).start();
    }

    public final void performActionFor(EidProcessDto dto, EidProcessAction action, String value, final ProcessStrategy.Callback callback) {
        performAction(dto.getPostParams(), action, value, dto.submitUrl, callback);
    }

    public final void performActionStop(EidProcessDto dto, ProcessStrategy.Callback callback) {
        logger.info("performActionStop");
        Map<String, String> postParams = dto.getPostParams();
        // stopAuthProcess=true is added on top of whatever parameters the DTO already holds,
        // including earlier flags.
        postParams.put(EidProcessAction.STOP.getJsonName(), "true");
        new Thread(() -> resumeWithPostParams(callback, dto, postParams)).start();
    }
}
