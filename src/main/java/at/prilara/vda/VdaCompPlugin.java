/*
 * Exposes VDA operations such as activation, deactivation, signatures, push and status queries as
 * calls that report through a JSON success callback or an error callback. The constructor sets up
 * logging, a device context adapter and preference-backed app ids, and registers a LANROTIA
 * component with the shared selector. Operations that open another activity store their callbacks
 * in one shared CallbackStorage and start it under a fixed request code. The host must pass the
 * outcome to onActivityResult, which maps that code back to the stored callbacks. Signature flows
 * also store an SlCommandProcessor, which is resumed on a new thread with the decoded command
 * returned by the VDA app.
 */
package at.prilara.vda;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.prilara.common.AppIdService;
import at.prilara.common.ContextAdapter;
import at.prilara.common.DeviceContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.SignatureButtonLabel;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.SlCommandProcessor;
import at.prilara.common.VdaClient;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.VdaAlreadyActivatedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.prilara.common.exception.general.SignatureException;
import at.prilara.common.exception.general.VdaResultException;
import at.prilara.common.exception.internal.InternalException;
import at.prilara.common.log.ContextLoggingInitializer;
import at.prilara.common.log.LoggingInitializer;
import at.prilara.common.log.StandardLogbackConfig;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdaCompPlugin {

    public static final Logger logger = LoggerFactory.getLogger(VdaCompPlugin.class);

    public final ContextAdapter contextAdapter;
    public final PluginDelegate delegate;
    public final AppIdService appIdService;
    /**
     * Field initializers run before the constructor body, so this is fetched before the LANROTIA
     * component is registered with the selector below.
     */
    public final VdaComponentAdapter componentAdapter = VdaComponentSelector.getInstance();

    /**
     * Handed to every VdaClient built here, so a client's IPC step stores its processor and
     * launches the activity under request code 7.
     */
    public final VdaClientIpcCallback ipcCallback;
    /**
     * Holds only the latest callbacks and processor, so an operation that stores callbacks
     * replaces those of any earlier one still waiting for its activity result.
     */
    public final CallbackStorage callbackStorage;

    public final LoggingInitializer loggingInitializer;

    public VdaCompPlugin(Context cx, PluginDelegate pluginDelegate) {
        StandardLogbackConfig logConfig = new StandardLogbackConfig("LIB-BIND", "binding", "at.prilara");
        loggingInitializer = new ContextLoggingInitializer(cx, logConfig);
        contextAdapter = new DeviceContextAdapter(cx, "Digitales Amt");
        this.delegate = pluginDelegate;

        appIdService = new PreferencesAppIdService(cx);

        callbackStorage = new CallbackStorage();
        // The method reference fits VdaClientIpcCallback, so each IPC request from a client lands
        // in startSlCommandActivity.
        ipcCallback = this::startSlCommandActivity;

        //Initialize Component for digitales amt
        VdaComponentAdapter vdaComponentAdapterLanrotia = new LanroTiaVdaComponentAdapter(cx, appIdService, contextAdapter);
        // The adapter is registered on the selector obtained through getInstance, the same call
        // that initialised componentAdapter before this constructor body ran.
        VdaComponentSelector.getInstance().add(VdaComponentSelector.Name.LANROTIA, vdaComponentAdapterLanrotia);
    }

    /**
     * Each start method below uses its own request code from 4 to 9, and onActivityResult switches
     * on these same numbers, so a code changed here must be changed there too. The processor is
     * stored before launch so that handleSlCommandResult can find it when request 7 returns.
     */
    private void startSlCommandActivity(SlCommandProcessor slCommandProcessor, Intent intent) {
        callbackStorage.commandProcessor = slCommandProcessor;

        delegate.startActivityForResultIpc(intent, 7);
    }

    private void startDeactivateActivity(Intent intent) {
        delegate.startActivityForResultIpc(intent, 6);
    }

    private void startResetPasswordActivity(Intent intent) {
        delegate.startActivityForResultIpc(intent, 4);
    }

    private void startPushActivity(Intent intent) {
        delegate.startActivityForResultIpc(intent, 8);
    }

    private void startSignatureScreenActivity(Intent intent) {
        delegate.startActivityForResultIpc(intent, 9);
    }

    private void startActivateActivity(Intent intent) {
        delegate.startActivityForResultIpc(intent, 5);
    }

    @Deprecated
    public void executeActivateVda(String vdaEnvironment, VdaHelpText vdaHelpText,
                                   Error error, JsonObjectSuccess success) {
        // Unwraps the help text value into a holder and defers to the holder overload, which does
        // all checks.
        executeActivateVda(vdaEnvironment, new VdaHelpTextHolder(vdaHelpText.getValue()), error, success);
    }

    /**
     * Activate VDA for the given citizen.
     *
     * @param vdaEnvironment VDA environment name (P, Q, T or A)
     * @param vdaHelpTextHolder Help text for the VDA server (activation code creation)
     * @param error             the error callback
     * @param success           the success callback
     */
    public void executeActivateVda(String vdaEnvironment, VdaHelpTextHolder vdaHelpTextHolder,
                                   Error error, JsonObjectSuccess success) {
        // An already activated VDA fails at once with result 2, and neither the app id nor the
        // stored callbacks are touched.
        if (componentAdapter.isVdaActivated()) {
            error.error(new VdaResultException(2,
                    new VdaAlreadyActivatedException()));
            return;
        }
        // A new app id is generated for every attempt that passes the check, before activation
        // starts, even if that attempt later fails.
        appIdService.generateNewAppId();

        // Stored because activation may run in an activity whose outcome comes back through
        // onActivityResult under request code 5. The runnable passed below covers completion
        // without that round trip.
        callbackStorage.errorCallback = error;
        callbackStorage.successCallback = success;

        componentAdapter.activate(vdaEnvironment, vdaHelpTextHolder, this::startActivateActivity,
                () -> successWithEnvironment(error, success));
    }

    /**
     * Reads the environment at the moment of reporting; if building the JSON fails, the error
     * callback gets an InternalException instead.
     */
    private void successWithEnvironment(Error error, JsonObjectSuccess success) {
        try {
            success.success(new JSONObject()
                    .put("success", true)
                    .put("environment", componentAdapter.getEnvironment())
            );
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    /**
     * Delete the VDA activation (all tokens).
     *
     * @param error   the error callback
     * @param success the success callback
     */
    public void executeDeactivateVda(Error error, JsonObjectSuccess success) {
        callbackStorage.errorCallback = error;
        callbackStorage.successCallback = success;

        // Completion comes either from the runnable or from request code 6. For code 6,
        // onActivityResult reports success with a boolean that is true only for a negative result
        // code.
        componentAdapter.deactivate(this::startDeactivateActivity, () -> reportSuccess(error, success));
    }

    /**
     * Delete the VDA data without activity start (all tokens, vda status)
     *
     * @param error   the error callback
     * @param success the success callback
     */
    public void executeDestroyVda(Error error, JsonObjectSuccess success) {
        try {
            // destroySilently runs before any JSON is built. A JSONException still goes to success
            // with an empty object, and error is not called here.
            componentAdapter.destroySilently();
            success.success(new JSONObject().put("success", true));
        } catch (JSONException e) {
            success.success(new JSONObject());
        }
    }

    /**
     * Check whether this device is supported at all.
     *
     * @param error   the error callback
     * @param success the success callback
     */
    public void executeDeviceSupported(Error error, JsonObjectSuccess success) {
        try {
            boolean supported = componentAdapter.isDeviceSupported();
            // The supported flag itself becomes the success value, so false means an unsupported
            // device, not a failed call.
            success.success(new JSONObject().put("success", supported));
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    /**
     * Request password reset for the VDA identified by the given statement.
     *
     * @param requestBindingCertificate ask the reset screen for the binding certificate
     * @param otp       one-time password, left out when blank
     * @param error     the error callback
     * @param success   the success callback
     */
    public void executeResetPassword(boolean requestBindingCertificate, String otp, Error error, JsonObjectSuccess success) {
        callbackStorage.errorCallback = error;
        callbackStorage.successCallback = success;

        // No completion callback is passed, so the outcome arrives only through onActivityResult
        // for request code 4, using the callbacks stored above.
        componentAdapter.resetPassword(requestBindingCertificate, otp, this::startResetPasswordActivity);
    }

    /**
     * return VDA contractType, phoneConfirmed, validTo
     *
     * @param error   the error callback
     * @param success the success callback
     */
    public void executeVdaContractInfo(Error error, JsonObjectSuccess success) {
        componentAdapter.getVdaContractInfoV4((resultCode, contractType, digitalAmtCertificate, firstname, surname,
                                               phoneNumberConfirmed, validTo, canUpgradeToIdAustriaFull,
                                               username, serialNumber, serialNumberHex,
                                               vdaIsRenewable) -> {
            try {
                // success is set to true whatever resultCode is, and resultCode is passed on as
                // errorCode. Under org.json, put with a null value, such as a missing firstname,
                // leaves that key out.
                JSONObject result = new JSONObject()
                        .put("success", true)
                        .put("errorCode", resultCode)
                        .put("type", contractType)
                        .put("firstname", firstname)
                        .put("surname", surname)
                        .put("certificate", digitalAmtCertificate)
                        .put("hasPhoneNumber", phoneNumberConfirmed)
                        .put("canUpgradeToIdAustriaFull", canUpgradeToIdAustriaFull)
                        .put("username", username)
                        .put("serialNumber", serialNumber)
                        .put("serialNumberHex", serialNumberHex)
                        .put("renewable", vdaIsRenewable);
                // validTo is added only when present, formatted with Locale.US and a numeric zone
                // offset without a colon, such as +0100; a null date leaves the key out.
                if (validTo != null) {
                    result.put("validTo", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                            Locale.US).format(validTo));
                }
                success.success(result);
            } catch (JSONException e) {
                logger.error("executeVdaContractType: error", e);
                error.error(new InternalException(e));
            }
        });
    }

    /**
     * return VDA contractType
     *
     * @param error   the error callback
     * @param success the success callback
     */
    public void executeVdaContractType(Error error, JsonObjectSuccess success) {
        // Runs the same contract query as executeVdaContractInfo but passes on only the contract
        // type; resultCode is not reported.
        componentAdapter.getVdaContractInfoV4((resultCode, contractType, digitalAmtCertificate, firstname, surname,
                                               phoneNumberConfirmed, validTo, canUpgradeToIdAustriaFull,
                                               username, serialNumber, serialNumberHex,
                                               vdaIsRenewable) -> {
            try {
                JSONObject result = new JSONObject()
                        .put("success", true)
                        .put("type", contractType);

                success.success(result);
            } catch (JSONException e) {
                logger.error("executeVdaContractType: error", e);
                error.error(new InternalException(e));
            }
        });
    }

    /**
     * return VdaEidRegistrationStatus
     *
     * @param error   the error callback
     * @param success the success callback
     */
    public void executeVdaEidRegistrationStatus(Error error, JsonObjectSuccess success) {
        // The status is passed through unchanged; validTo uses the same format and omission rule
        // as executeVdaContractInfo.
        VdaComponentAdapter.EidRegistrationStatusCallback callback = (status, validTo) -> {
            try {
                JSONObject result = new JSONObject()
                        .put("success", true)
                        .put("status", status);

                if (validTo != null) {
                    result.put("validTo", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                            Locale.US).format(validTo));
                }


                success.success(result);
            } catch (JSONException e) {
                logger.error("executeVdaEidRegistrationStatus: error", e);
                error.error(new InternalException(e));
            }
        };
        componentAdapter.getEidRegistrationStatus(callback);
    }

    /**
     * Return the current VDA environment of an activated VDA.
     *
     * @param error   the error callback
     * @param success the success callback
     */
    public void executeVdaEnvironment(Error error, JsonObjectSuccess success) {
        // Fails with result 6 when the VDA is not activated, so the environment below is read only
        // for an activated VDA.
        if (!componentAdapter.isVdaActivated()) {
            error.error(new VdaResultException(
                    6,
                    new VdaNotYetActivatedException()));
            return;
        }
        VdaComponentAdapter.VdaEnvironment environment = componentAdapter.getEnvironment();
        logger.debug("executeGetVdaEnvironment: return " + environment);
        try {
            // name() sends the enum constant's name as a string, while successWithEnvironment and
            // reportStoredSuccess put the enum value itself.
            success.success(new JSONObject()
                    .put("success", true)
                    .put("environment", environment.name())
            );
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    /**
     * Return whether VDA is activated and Status services queried successfully, or not.
     *
     * @param error   the error callback
     * @param success the success callback
     */
    public void executeVdaStatus(Error error, JsonObjectSuccess success) {
        // Reports through success in every case but a JSON failure. The value is true only when
        // the VDA is activated and the online status query succeeds; not activated and a failed
        // query both give false.
        try {
            boolean isVdaActivated = componentAdapter.isVdaActivated();
            JSONObject activated = new JSONObject()
                    .put("success", isVdaActivated);
            JSONObject notActivated = new JSONObject()
                    .put("success", false);

            if (!isVdaActivated) {
                // activated holds false at this point, because isVdaActivated was false.
                success.success(activated);
                return;
            }

            VdaComponentAdapter.StatusListener statusListener = new VdaComponentAdapter.StatusListener() {
                @Override
                public void success() {
                    success.success(activated);
                }

                @Override
                public void error(Throwable exception) {
                    // The query's exception is dropped; the caller sees only success false, never
                    // the error callback.
                    success.success(notActivated);
                }
            };

            componentAdapter.queryVdaStatus(statusListener);
        } catch (JSONException e) {
            logger.error("executeVdaStatus: error", e);
            error.error(new InternalException(e));
        }
    }

    @Deprecated
    public void executeCreateSignature(String signatureRequestData, SignatureButtonLabel buttonLabel,
                                       VdaHelpText vdaHelpText, Error error, JsonObjectSuccess success) {
        // Wraps the label and help text values in holders and defers to the holder overload.
        executeCreateSignature(signatureRequestData, new SignatureButtonLabelHolder(buttonLabel.getValue()),
                new VdaHelpTextHolder(vdaHelpText.getValue()), error, success);
    }

    /**
     * Create a signature. The result is delivered via onActivity result and passed on via the single activity activityCallback.
     *
     * @param signatureRequestData      the signature request
     * @param buttonLabelHolder         the label of the sign button
     * @param vdaHelpTextHolder         a custom help text for signature activation
     * @param activityErrorCallback     the error activityCallback
     * @param activitySuccessCallback   the success activityCallback
     */
    public void executeCreateSignature(final String signatureRequestData,
                                       SignatureButtonLabelHolder buttonLabelHolder,
                                       VdaHelpTextHolder vdaHelpTextHolder,
                                       final Error activityErrorCallback, final JsonObjectSuccess activitySuccessCallback) {
        // The local activation check comes first, so a VDA that is not activated fails without any
        // online status query.
        if (!componentAdapter.isVdaActivated()) {
            activityErrorCallback.error(SignatureException.build(new VdaNotYetActivatedException(),
                    contextAdapter));
            return;
        }

        // Callbacks are stored only once the status query succeeds. A failing query reports
        // directly and leaves any earlier stored callbacks in place.
        VdaComponentAdapter.StatusListener statusListener = new VdaComponentAdapter.StatusListener() {
            @Override
            public void success() {
                try {
                    callbackStorage.errorCallback = activityErrorCallback;
                    callbackStorage.successCallback = activitySuccessCallback;

                    // Here signatureRequestData must be plain JSON text, unlike
                    // startSignatureForServiceApp, which expects Base64. Malformed JSON reaches
                    // the error callback as a SignatureException wrapping an InternalException.
                    JSONObject sigReq = new JSONObject(signatureRequestData);
                    createVdaClient(activitySuccessCallback, activityErrorCallback, buttonLabelHolder, vdaHelpTextHolder)
                            .start(sigReq);
                } catch (JSONException e) {
                    logger.error("executeCreateSignature: error", e);
                    activityErrorCallback.error(SignatureException.build(new InternalException(e), contextAdapter));
                }

            }

            @Override
            public void error(Throwable exception) {
                activityErrorCallback.error(SignatureException.build(exception, contextAdapter));
            }
        };

        componentAdapter.queryVdaStatus(statusListener);
    }

    /**
     * The client reports outcomes to the given callbacks through the delegate. Its IPC step goes
     * through ipcCallback, and so through request code 7 and the stored callbacks.
     */
    public SlCommandProcessor createVdaClient(final JsonObjectSuccess activitySuccessCallback, final Error activityErrorCallback,
                                              SignatureButtonLabelHolder signatureButtonLabelHolder,
                                              VdaHelpTextHolder vdaHelpTextHolder) {
        VdaToCordovaPluginDelegate delegate = new VdaToCordovaPluginDelegate(activitySuccessCallback, activityErrorCallback);

        return new VdaClient(delegate, contextAdapter, ipcCallback, signatureButtonLabelHolder, vdaHelpTextHolder);
    }

    /**
     * Handle a PUSH message.
     *
     * @param pushMessage   the PUSH message
     * @param error         the error callback
     * @param success       the success callback
     */
    public void handleVdaPush(final String pushMessage, Error error, JsonObjectSuccess success) {
        callbackStorage.errorCallback = error;
        callbackStorage.successCallback = success;

        // The outcome arrives through onActivityResult for request code 8.
        componentAdapter.handlePush(pushMessage, this::startPushActivity);
    }

    /**
     * Activate/deactivate VDA with PUSH.
     *
     * @param activate  should PUSH be activated.
     * @param error     the error callback
     * @param success   the success callback
     */
    public void activateVdaPush(boolean activate, Error error, JsonObjectSuccess success) {
        // These callbacks are stored even though the push callback below reports to error and
        // success directly.
        callbackStorage.errorCallback = error;
        callbackStorage.successCallback = success;

        VdaComponentAdapter.PushActivationCallback pushActivationCallback = new VdaComponentAdapter.PushActivationCallback() {
            @Override
            public void success() {
                try {
                    success.success(new JSONObject().put("success", true));
                } catch (JSONException e) {
                    error.error(new InternalException(e));
                }
            }

            @Override
            public void error(int errorCode, Exception e) {
                // The library's error code becomes the VdaResultException code unchanged.
                error.error(new VdaResultException(errorCode, e));
            }
        };

        componentAdapter.activatePush(activate, pushActivationCallback);
    }

    /**
     * Set Push Id.
     *
     * @param pushId    identifier for the push device
     * @param error     the error callback
     * @param success   the success callback
     */
    public void setPushToken(String pushId, Error error, JsonObjectSuccess success) {
        try {
            // setPushId runs before the JSON is built, so the id stays set even if reporting then
            // fails.
            componentAdapter.setPushId(pushId);
            success.success(new JSONObject().put("success", true));
        } catch (JSONException e) {
            logger.error("setPushToken: error", e);
            error.error(new InternalException(e));
        }
    }

    /**
     * Display an open signatures page. This modal screen allows the user to proceed with signing process on the phone.
     */
    @Deprecated
    public void showVdaOpenSignatures(VdaHelpText vdaHelpText, Error error, JsonObjectSuccess success) {
        showVdaOpenSignatures(new VdaHelpTextHolder(vdaHelpText.getValue()), error, success);
    }

    /**
     * Display an open signatures page. This modal screen allows the user to proceed with signing process on the phone.
     *
     * @param vdaHelpTextHolder   Help text for the VDA server.
     */
    public void showVdaOpenSignatures(final VdaHelpTextHolder vdaHelpTextHolder, Error error, JsonObjectSuccess success) {
        callbackStorage.errorCallback = error;
        callbackStorage.successCallback = success;

        // The outcome returns under request code 9, where onActivityResult treats result code 5
        // from this screen as success.
        componentAdapter.showSignatureScreen(vdaHelpTextHolder, this::startSignatureScreenActivity);
    }

    /**
     * Create a signature for a service provider.
     * The result is delivered via onActivity result, which is again handled by the single activity service provider callback.
     *
     * @param signatureRequestData          the signature request
     * @param serviceProviderCallbackUrl    the callback for the service provider
     */
    public void startSignatureForServiceApp(final String signatureRequestData,
                                            final String serviceProviderCallbackUrl) {
        // Both handlers answer the service provider by URL, not a JS caller. The error redirect
        // uses useActivityResult false and autoFinish true, so it launches the redirect and then
        // finishes the activity.
        final JsonObjectSuccess activityCallbackSuccess =
                new SignatureCallSpBackSuccess(delegate, serviceProviderCallbackUrl);
        final Error activityCallbackError =
                new ErrorRedirectHandler(delegate, serviceProviderCallbackUrl, false, true);

        callbackStorage.errorCallback = activityCallbackError;
        callbackStorage.successCallback = activityCallbackSuccess;

        // This local delegate hides the field for the rest of the method; the two handlers above
        // were built with the field.
        VdaToCordovaPluginDelegate delegate = new VdaToCordovaPluginDelegate(activityCallbackSuccess, activityCallbackError);

        // Service-provider signatures always use the default button label and help text.
        SignatureButtonLabelHolder buttonLabel = SignatureButtonLabelHolder.DEFAULT;
        VdaHelpTextHolder helpText = VdaHelpTextHolder.DEFAULT;

        VdaClient vdaClient = new VdaClient(delegate, contextAdapter, ipcCallback, buttonLabel,
                helpText);
        try {
            // The request is URL-safe Base64 without line wrapping. It is decoded with the default
            // charset into the JSON command parameters. A JSONException or invalid Base64 is
            // routed to the error redirect.
            JSONObject slCommandParameters = new JSONObject(
                    new String(
                            Base64.decode(signatureRequestData, Base64.URL_SAFE | Base64.NO_WRAP),
                            Charset.defaultCharset()
                    )
            );
            vdaClient.start(slCommandParameters);
        } catch (JSONException | IllegalArgumentException e) {
            activityCallbackError.error(e);
        }
    }

    public void updateLogs() {
        loggingInitializer.updateLogback();
    }

    /**
     * Handle the result from the VDA App.
     * SL-Command is contained as Parameter.
     */
    public final void handleSlCommandResult(final Intent intent) {
        // A missing intent, data URI or slcommand parameter all give the same error, result 1,
        // through the stored handler.
        final Uri data = intent != null ? intent.getData() : null;
        final String slCommand = data != null ? data.getQueryParameter("slcommand") : null;

        if (intent == null || data == null || slCommand == null) {
            logger.error("successAfterVdaCall: No result from VDA app");
            callStoredErrorHandler(new VdaResultException(1,
                    new UnexpectedErrorException("No result")));
            return;
        }

        try {
            // Decoded as URL-safe Base64 with the default charset. The resulting text may still be
            // Base64, which resumeWithCommand checks.
            final byte[] bytesSlCommand = Base64.decode(slCommand, Base64.URL_SAFE);
            final String stringSlCommand = new String(bytesSlCommand, Charset.defaultCharset());
            final SlCommandProcessor slp = callbackStorage.commandProcessor;
            // Without a stored processor, the exception thrown here is caught below and reported
            // the same way as a decoding failure.
            if (slp == null) {
                logger.error("successAfterVdaCall: activityCallbackStorage is null");
                throw new Exception("activityCallbackStorage is null");
            }

            // resume on a separate thread
            new Thread(() -> resumeWithCommand(slp, stringSlCommand)).start();


        } catch (Exception e) {
            logger.error("successAfterVdaCall: Error decoding slcommand", e);
            callStoredErrorHandler(new VdaResultException(1,
                    new UnexpectedErrorException("No result")));
        }
    }

    private void resumeWithCommand(SlCommandProcessor slp, String stringSlCommand) {
        // A command encoded once arrives as JSON text and goes straight to the processor. One
        // encoded twice, JSON to Base64 to Base64, still contains no brace after the first decode
        // and gets a second URL-safe decode here.
        if (stringSlCommand.contains("{")) { // already plain text, no further decoding
            slp.resume(stringSlCommand);
        } else {
            byte[] bytes = Base64.decode(stringSlCommand, Base64.URL_SAFE);
            String result = new String(bytes, Charset.defaultCharset());
            slp.resume(result);
        }
    }

    /**
     * Called with all results of Intent calls.
     *
     * @param requestCode   the requestCode
     * @param resultCode    the resultCode
     * @param intent        the intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        logger.debug(String.format(
                "onActivityResult: request %d, result %d, intent %s",
                requestCode, resultCode, intent
        ));
        // Android's RESULT_OK is -1 and RESULT_CANCELED is 0, so below, negative codes count as
        // success and zero or positive codes as failure.
        switch (requestCode) {
            case 5:
            case 4:
            case 8:
            case 9:
                if (resultCode >= 0) {
                    // For request 9, result 5 is reported as success with the code passed on. Any
                    // other non-negative code is turned into an exception by the component and
                    // sent to the stored error handler.
                    if (requestCode == 9 && resultCode == 5) {
                        // this result from the signature screen is reported as success
                        reportStoredSuccess(true, resultCode);
                        return;
                    }
                    VdaComponentAdapter.ExceptionContainer exceptionContainer =
                            componentAdapter.getExceptionForVdaResult(resultCode, intent);
                    logVdaCallError(requestCode, resultCode, exceptionContainer.exception,
                            exceptionContainer.innerException);
                    callStoredErrorHandler(
                            new VdaResultException(resultCode, exceptionContainer.exception));
                } else {
                    reportStoredSuccess(true, resultCode);
                }
                break;

            case 6:
                // Deactivation never reaches the error handler. A negative code gives success
                // true; RESULT_CANCELED, which is 0, gives success false with resultCode 0.
                reportStoredSuccess(resultCode < 0, resultCode);
                break;

            case 7:
                // A successful return carries the SL command in the intent's data URI; a failure
                // is wrapped as a SignatureException for the stored error handler.
                if (resultCode < 0) {
                    handleSlCommandResult(intent);
                } else {
                    VdaComponentAdapter.ExceptionContainer exceptionContainer =
                            componentAdapter.getExceptionForVdaResult(resultCode, intent);
                    logVdaCallError(requestCode, resultCode, exceptionContainer.exception,
                            exceptionContainer.innerException);

                    callStoredErrorHandler(SignatureException.build(exceptionContainer.exception,
                            contextAdapter));
                }
                break;

            default:
                // No stored callback is called for an unknown code.
                logger.error("onActivityResult: Unknown requestCode: " + requestCode);
        }
    }

    public void onNewIntent(Intent intent, String referrerPackage) {
        intent.getAction();
        Uri data = intent.getData();
        logger.debug("onNewIntent: " + data);

        // Only logs. A data URI whose host ends with one of the three listed suffixes returns
        // quietly, while anything else, including a null URI or host, is logged as an error.
        // Neither case changes state or calls a callback.
        if (data != null && data.getHost() != null && (data.getHost().endsWith(".oesterreich.gv.at") ||
                data.getHost().endsWith(".a-sit.at") || data.getHost().endsWith("egiz.gv.at"))) {
            return;
        }
        logger.error("onNewIntent: data not set, or host not allowed: " + data);
    }

    private void reportSuccess(Error error, JsonObjectSuccess success) {
        try {
            // A JSON failure goes to the given error callback as an InternalException.
            success.success(new JSONObject().put("success", true));
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    public final void logVdaCallError(int request, int result, Exception exception, Exception inner) {
        // Missing exceptions log null as the class name and a dash as the message, so formatting
        // never fails on absent details.
        String clz = exception != null ? exception.getClass().getName() : null;
        String clzInner = inner != null ? inner.getClass().getName() : null;
        String msg = exception != null ? exception.getMessage() : "-";
        String msgInner = inner != null ? inner.getMessage() : "-";

        logger.error(String.format(
                "Error VDA Call %d, %d, %s, %s, %s, %s",
                request, result, clz, msg, clzInner, msgInner));
    }

    public final void callStoredErrorHandler(Throwable throwable) {
        // With no stored error callback, the throwable is only logged and not rethrown.
        if (callbackStorage.errorCallback != null) {
            callbackStorage.errorCallback.error(throwable);
        } else {
            logger.error("callStoredErrorHandler failed: No activityCallbackStorage");
        }
    }

    public final void reportStoredSuccess(Object value, int resultCode) {
        if (callbackStorage.successCallback != null) {
            try {
                // value is put as given, such as Boolean true. The environment is read at report
                // time, and a JSON failure is passed to the stored error handler.
                JSONObject result = new JSONObject()
                        .put("success", value)
                        .put("environment", componentAdapter.getEnvironment())
                        .put("resultCode", resultCode);
                callbackStorage.successCallback.success(result);
            } catch (JSONException e) {
                callStoredErrorHandler(new InternalException(e));
            }

        } else {
            logger.error("callStoredSuccessHandler failed: No activityCallbackStorage");
        }
    }
}
