/*
 * Connects the host app's binding, authentication and OpenID calls to binding and auth clients,
 * and routes Android activity results from the VDA app and the QR scanner back to whichever
 * process is waiting for them. The constructor wires logging, key stores, the integrity check and
 * both client factories, and registers the demo VDA adapter. Starting a binding, a binding-based
 * auth or an OpenID auth records an error callback and a process type in activityCallbackStorage.
 * Starting the VDA app or the scanner stores a command processor or QR callback there too.
 * onActivityResult reads all of these later, so the host must forward its activity results here.
 */
package at.prilara.oegvat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.prilara.authclient.AuthClient;
import at.prilara.authclient.Delegate;
import at.prilara.bindingclient.BindingClient;
import at.prilara.bindingclient.PreferencesRevocationTokenStorage;
import at.prilara.bindingclient.RevocationTokenStorage;
import at.prilara.common.AppIdService;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.BindingInformation;
import at.prilara.common.ContextAdapter;
import at.prilara.common.DeviceContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.QRScannerActivity;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.SlCommandProcessor;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.BindingDoesNotExistException;
import at.prilara.common.exception.detail.CameraPermissionDeniedException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.detail.VdaAlreadyActivatedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.common.exception.general.BindingClientException;
import at.prilara.common.exception.general.SignatureException;
import at.prilara.common.exception.general.UnsupportedDeviceException;
import at.prilara.common.exception.general.VdaResultException;
import at.prilara.common.exception.internal.InternalException;
import at.prilara.common.log.ContextLoggingInitializer;
import at.prilara.common.log.LoggingInitializer;
import at.prilara.common.log.StandardLogbackConfig;
import at.prilara.oegvat.binding.BindingDelegate;
import at.prilara.oegvat.openid.AndroidDialogEidUiAdapter;
import at.prilara.oegvat.openid.EidasForBindingProcessStrategy;
import at.prilara.oegvat.openid.OpenIdBackToSpDelegate;
import at.prilara.oegvat.openid.OpenIdToCordovaDelegate;
import at.prilara.oegvat.openid.QrCallback;
import at.prilara.oegvat.vda.DemoVdaComponentAdapter;
import at.prilara.oegvat.vda.DeviceVdaPreferencesStore;
import at.prilara.utils.AndroidKeyStoreService;
import at.prilara.utils.KeyStoreService;
import at.prilara.utils.NullSignatureVerifier;
import at.prilara.utils.deviceintegrity.DeviceIntegrityCheck;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OegvatPlugin {
	public static final Logger logger = LoggerFactory.getLogger(OegvatPlugin.class);
	/**
	 * Request code sent with the VDA app intent; onActivityResult matches it to send the result to
	 * the VDA branch.
	 */
	private static final int REQ_VDA = 4720;
	/**
	 * Request code sent with the scanner intent; onActivityResult matches it to send the result to
	 * handleQrResult.
	 */
	private static final int REQ_QR = 4801;
	/**
	 * Process-type markers stored in activityCallbackStorage.processType; onActivityResult uses
	 * them to choose how a VDA failure is wrapped.
	 */
	private static final int PROCESS_BINDING = 4712;
	private static final int PROCESS_SIGNATURE = 4713;
	private static final int PROCESS_AUTH = 4714;
	public final LoggingInitializer loggingInitializer;
	/**
	 * Holds the state linking a started process to its later activity result: error callback,
	 * process type, SL command processor and QR callback. Only one set is held, so each new start
	 * overwrites the values of the previous one.
	 */
	public final ProcessState activityCallbackStorage;
	public Context context;
	public final OegvatDelegate delegate;
	public final SamlClientFactory samlClientFactory;
	public final BindingClientFactory bindingClientFactory;
	public final DeviceIntegrityCheck deviceIntegrityCheck;
	public final KeyStoreService keyStoreService;
	public final KeyStoreService demoVdaKeyStoreService;
	public final AppIdService appIdService;
	public final RevocationTokenStorage revocationTokenStorage;
	public final ContextAdapter contextAdapter;
	/**
	 * The selector singleton acts as the VDA adapter; the constructor registers the demo adapter
	 * with this same instance.
	 */
	public final VdaComponentAdapter vdaComponentAdapter = VdaComponentSelector.getInstance();

	/**
	 * Builds the collaborators in dependency order: logging, then context adapter, app ID service,
	 * two key stores under different aliases, the integrity check, and last the two factories.
	 * Both factories receive the same HTTP builder, key store, eID UI adapter and IPC callback, so
	 * any VDA launch they request comes back through startVdaActivity.
	 */
	public OegvatPlugin(final Context context, final Activity activity, final OegvatDelegate delegate) {

		final StandardLogbackConfig config = new StandardLogbackConfig("LIB-BIND", "binding", "at.prilara");
		loggingInitializer = new ContextLoggingInitializer(context, config);

		contextAdapter = new DeviceContextAdapter(context, "Digitales Amt");

		this.delegate = delegate;
		appIdService = new PreferencesAppIdService(context);
		activityCallbackStorage = new ProcessState();
		keyStoreService = new AndroidKeyStoreService(context, delegate, "binding-key", "binding-cert");
		demoVdaKeyStoreService = new AndroidKeyStoreService(context, delegate, "demo-vda-key", "demo-vda-key");
		deviceIntegrityCheck = new DeviceIntegrityCheck(context, delegate);

		// Every VDA launch requested through this callback goes to startVdaActivity, which records
		// the processor that the later result resumes.
		VdaClientIpcCallback ipcCallback = (slCommandProcessor, vdaIntent) -> startVdaActivity(slCommandProcessor, vdaIntent);
		DefaultHttpClientBuilder httpClientBuilder = new DefaultHttpClientBuilder();

		// Registering VDA device
		DemoVdaComponentAdapter vdaComponentAdapterDemo = new DemoVdaComponentAdapter(demoVdaKeyStoreService, new DeviceVdaPreferencesStore(context), contextAdapter);
		// Registered on the same singleton that vdaComponentAdapter holds, so the plugin's VDA
		// checks see this demo adapter.
		VdaComponentSelector.getInstance().add(VdaComponentSelector.Name.DEMO, vdaComponentAdapterDemo);

		this.context = context;
		final AndroidDialogEidUiAdapter eidUiAdapter = new AndroidDialogEidUiAdapter(context, delegate);
		samlClientFactory = new SamlClientFactory(
				keyStoreService,
				httpClientBuilder,
				ipcCallback,
				eidUiAdapter,
				contextAdapter);
		revocationTokenStorage = new PreferencesRevocationTokenStorage(context);
		// Built after samlClientFactory because it takes that factory as a dependency; signatures
		// are checked with a NullSignatureVerifier.
		bindingClientFactory = new BindingClientFactory(
				httpClientBuilder,
				keyStoreService,
				appIdService,
				new NullSignatureVerifier(),
				samlClientFactory,
				revocationTokenStorage, contextAdapter,
				eidUiAdapter,
				ipcCallback);
	}

	/**
	 * The processor must be stored before the result arrives, because resumeVdaClient reads it in
	 * onActivityResult under REQ_VDA.
	 */
	private void startVdaActivity(final SlCommandProcessor slCommandProcessor, final Intent intent) {
		activityCallbackStorage.commandProcessor = slCommandProcessor;
		delegate.startActivityForResult(intent, REQ_VDA);
	}

	/**
	 * Picks the eIDAS or the eID process strategy by auth method, wraps it in a BindingDelegate
	 * and records the caller's error callback for VDA results. It then calls the client method for
	 * that method. QR and eIDAS generate a new app ID first, while VDA keeps the current one.
	 * Success goes through successCallback, and errors are logged by wrapBindingError before being
	 * forwarded.
	 */
	public final void startBindingProcess(final String url,
									 final BindingAuthMethod auth,
									 final VdaHeader vdaLabel,
									 final VdaHelpTextHolder vdaHelpTextHolder,
									 final Error errorCallback,
									 final JsonObjectSuccess jsonObjectSuccess) {

		// Lets the eIDAS strategy open the QR scanner; the scanned text reaches the given callback
		// through handleQrResult.
		EidasForBindingProcessStrategy.Delegate delegateEidForBinding = (resumeInWebUrl, callback) -> startQrScan(resumeInWebUrl, callback);

		final BindingDelegate bindingDelegateNew = new BindingDelegate(
				samlClientFactory,
				vdaLabel,
				vdaHelpTextHolder,
				(auth == BindingAuthMethod.EIDAS)
						? bindingClientFactory.createProcessForEidasStrategy(vdaLabel, SignatureButtonLabelHolder.SIGN_SEND, vdaHelpTextHolder, auth, delegateEidForBinding)
						: bindingClientFactory.createProcessForEidStrategy(vdaLabel, SignatureButtonLabelHolder.SIGN_SEND, vdaHelpTextHolder, auth),
				auth
		);

		final BindingClient bindingClient = bindingClientFactory.createBindingClient(bindingDelegateNew);

		// Set before the client call so that a VDA failure in onActivityResult reaches this caller
		// wrapped as a BindingClientException.
		activityCallbackStorage.error = errorCallback;
		activityCallbackStorage.processType = PROCESS_BINDING;
		// Only VDA, QR_CODE and EIDAS start a request; any value not listed here calls neither
		// callback.
		switch (auth) {
			case VDA:
				bindingClient.getBinding(url, successCallback(jsonObjectSuccess, errorCallback), wrapBindingError(errorCallback));
				break;
			case QR_CODE:
				appIdService.generateNewAppId();
				bindingClient.getBindingWithQrCode(url, successCallback(jsonObjectSuccess, errorCallback), wrapBindingError(errorCallback));
				break;
			case EIDAS:
				appIdService.generateNewAppId();
				bindingClient.getBindingWithEidasQrCode(url, successCallback(jsonObjectSuccess, errorCallback), wrapBindingError(errorCallback));
				break;
		}
	}

	/**
	 * Reports the migration check from a fresh binding client as an object with a boolean success
	 * field; a JSON failure becomes an InternalException.
	 */
	public void executeBindingKeyNeedsMigration201904(final Error errorCallback, final JsonObjectSuccess jsonObjectSuccess) {
		try {
			final BindingClient bindingClient = bindingClientFactory.createBindingClient();
			jsonObjectSuccess.success(new JSONObject().put("success", bindingClient.bindingKeyNeedsMigration201904()));
		} catch (JSONException e) {
			logger.error("executeBindingKeyNeedsMigration201904: error", e);
			errorCallback.error(new InternalException(e));
		}
	}

	/**
	 * With VdaHeader.NO_AUTH, createBinding skips the VDA activation query and starts the VDA
	 * binding directly.
	 */
	public void executeCreateBinding(final String url,
									 final Error errorCallback,
									 final JsonObjectSuccess jsonObjectSuccess) {
		executeCreateBinding(url, VdaHeader.NO_AUTH, VdaHelpTextHolder.DEFAULT, errorCallback, jsonObjectSuccess);
	}

	public void executeCreateEidasBinding(final String url,
										  final Error errorCallback,
										  final JsonObjectSuccess jsonObjectSuccess) {
		logger.debug("executeCreateEidasBinding: " + url);
		// createBinding refuses every non-VDA method with VdaAlreadyActivatedException when a VDA
		// is already activated, so this can fail before any request is made.
		createBinding(url, BindingAuthMethod.EIDAS, VdaHeader.NO_AUTH, VdaHelpTextHolder.DEFAULT, errorCallback, jsonObjectSuccess);
	}

	public void executeCreateQrBinding(final String url,
									   final Error errorCallback,
									   final JsonObjectSuccess jsonObjectSuccess) {
		createBinding(url, BindingAuthMethod.QR_CODE, VdaHeader.NO_AUTH, VdaHelpTextHolder.DEFAULT, errorCallback, jsonObjectSuccess);
	}

	/**
	 * Silently destroys the VDA, then force-destroys the binding; both outcomes are ignored, so no
	 * caller is told anything.
	 */
	public void executeDestroyAfterDeviceCheck() {
		vdaComponentAdapter.destroySilently();
		// also purges binding after a device check fails
		final BindingClient bindingClient = bindingClientFactory.createBindingClient();
		bindingClient.destroyBinding(true,
				information -> {
				},
				() -> {
				});
	}

	/**
	 * If no binding exists, the caller still receives a success response with success false rather
	 * than an error.
	 */
	public void executeDestroyBinding(final Error errorCallback,
									  final JsonObjectSuccess jsonObjectSuccess,
									  final boolean force) {
		final BindingClient bindingClient = bindingClientFactory.createBindingClient();
		bindingClient.destroyBinding(force, successCallback(jsonObjectSuccess, errorCallback), noBindingCallback(jsonObjectSuccess));
	}

	/**
	 * Answers synchronously: the binding details, or success false when getBindingInformation
	 * returns null.
	 */
	public void executeHasBinding(final Error errorCallback,
								  final JsonObjectSuccess jsonObjectSuccess) {
		final BindingClient bindingClient = bindingClientFactory.createBindingClient();
		final BindingInformation bindingInformation = bindingClient.getBindingInformation();

		try {
			if (bindingInformation != null) {
				jsonObjectSuccess.success(bindingInformationToJson(bindingInformation));
			} else {
				jsonObjectSuccess.success(new JSONObject().put("success", false));
			}
		} catch (JSONException e) {
			logger.error("executeHasBinding: error", e);
			errorCallback.error(new InternalException(e));
		}
	}

	public void executeRevokeBinding(final Error errorCallback,
									 final JsonObjectSuccess jsonObjectSuccess,
									 final boolean forceDelete) {
		final BindingClient bindingClient = bindingClientFactory.createBindingClient();
		// As with destroy, a missing binding is reported as success false, not as an error.
		bindingClient.revokeBinding(forceDelete, successCallback(jsonObjectSuccess, errorCallback), noBindingCallback(jsonObjectSuccess));
	}

	/**
	 * A binding without a subject fails at once with BindingDoesNotExistException. Otherwise the
	 * caller's error callback is recorded for VDA results, and useJwtAuthWithBindingKey chooses
	 * between the JWT and the X.509 auth client before auth starts at authUrl.
	 */
	public void executeStartAuth(final String authUrl,
								 final boolean openExternal,
								 final Map<String, String> extraQueryParams,
								 final boolean returnSuccessUrl,
								 final Error errorCallback,
								 final JsonObjectSuccess jsonObjectSuccess) {

		AuthClient authClient = null;
		final BindingClient tempBindingClient = bindingClientFactory.createBindingClient();

		// Stays true only when a binding subject exists; when false, no auth client is created and
		// only the error callback fires.
		boolean startAuth = true;
		if (bindingClientFactory.createBindingClient().getBindingSubject() == null) {
			errorCallback.error(AuthenticationException.build(new BindingDoesNotExistException(), contextAdapter));
			startAuth = false;
		} else {
			activityCallbackStorage.error = errorCallback;
			activityCallbackStorage.processType = PROCESS_AUTH;
		}

		if (startAuth) {
			if (tempBindingClient.useJwtAuthWithBindingKey()) {
				authClient = samlClientFactory.createAuthClientForJwtBindingKey(
						delegate,
						openExternal,
						returnSuccessUrl,
						extraQueryParams,
						jsonObjectSuccess,
						errorCallback);
			} else {
				authClient = samlClientFactory.createAuthClientForX509Binding(
						delegate,
						openExternal,
						returnSuccessUrl,
						extraQueryParams,
						jsonObjectSuccess,
						errorCallback);
			}
			authClient.startAuth(authUrl);
		}
	}

	/**
	 * needsCallbackToApp chooses a delegate that returns to callingApp; otherwise results go to
	 * the host through the callbacks. The current app ID and whether the binding is valid now are
	 * passed to the OpenID client, so no binding is required to start.
	 */
	public void executeStartAuthOpenId(final String openIDRequest,
									   final VdaHeader vdaHeader,
									   final boolean openExternal,
									   final boolean needsCallbackToApp,
									   final boolean hideConsent,
									   final boolean returnSuccessUrl,
									   final Error errorCallback,
									   final JsonObjectSuccess jsonObjectSuccess,
									   final String callingApp) {
		logger.info("executeStartAuthOpenId: '{}', {}, {}, {}, {}, {}, '{}'",
				openIDRequest, vdaHeader, openExternal, needsCallbackToApp, hideConsent, returnSuccessUrl, callingApp);
		Delegate openIdDelegate = (needsCallbackToApp)
				? new OpenIdBackToSpDelegate(delegate, returnSuccessUrl, openExternal, callingApp, contextAdapter, errorCallback, jsonObjectSuccess)
				: new OpenIdToCordovaDelegate(delegate, returnSuccessUrl, openExternal, contextAdapter, errorCallback, jsonObjectSuccess);

		final String appId = appIdService.getCurrentAppId();
		final BindingClient tempBindingClient = bindingClientFactory.createBindingClient();

		AuthClient authClient = samlClientFactory.createAuthClientForOpenId(
				tempBindingClient.isBindingValidCurrently(),
				appId,
				vdaHeader,
				openIdDelegate, hideConsent,
				returnSuccessUrl);

		// Later VDA failures from onActivityResult go to the auth client's own error handler, not
		// straight to errorCallback.
		activityCallbackStorage.error = authClient::error;
		activityCallbackStorage.processType = PROCESS_AUTH;
		authClient.startAuth(openIDRequest);
	}

	/**
	 * Dispatches on the request code. For REQ_VDA, a non-OK result is turned into an exception by
	 * the adapter, logged, wrapped according to the recorded process type and sent to the recorded
	 * error callback; an OK result resumes the stored command processor.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		logger.debug("onActivityResult: request {}, result {}, intent {}", requestCode, resultCode, intent);
		switch (requestCode) {
			case REQ_QR:
				handleQrResult(resultCode, intent);
				break;
			case REQ_VDA:
				if (resultCode != Activity.RESULT_OK) {
					final VdaComponentAdapter.ExceptionContainer exceptionContainer = vdaComponentAdapter.getExceptionForVdaResult(resultCode, intent);
					Exception vdaException = exceptionContainer.exception;
					Exception innerException = exceptionContainer.innerException;
					// The name and message fall back to null or a dash, so the log line can be
					// built even when the adapter returns no exception.
					final String exceptionClassName = (vdaException != null) ? vdaException.getClass().getName() : null;
					final String innerExceptionClassName = (innerException != null) ? innerException.getClass().getName() : null;
					final String vdaExceptionMessage = (vdaException != null) ? vdaException.getMessage() : "-";
					final String innerExceptionMessage = (innerException != null) ? innerException.getMessage() : "-";

					logger.warn("Error VDA Call {}, {}, {}, {}, {}, {}", requestCode, resultCode, exceptionClassName, vdaExceptionMessage, innerExceptionClassName, innerExceptionMessage);
					vdaException = exceptionContainer.exception;
					// For example, PROCESS_AUTH wraps the failure as an AuthenticationException;
					// any other recorded value passes the adapter's exception on unwrapped.
					switch (activityCallbackStorage.processType) {
						case PROCESS_BINDING:
							vdaException = BindingClientException.build(vdaException, contextAdapter);
							break;
						case PROCESS_AUTH:
							vdaException = AuthenticationException.build(vdaException, contextAdapter);
							break;
						case PROCESS_SIGNATURE:
							vdaException = SignatureException.build(vdaException, contextAdapter);
							break;
						default:
					}
					reportError(vdaException);
				} else {
					resumeVdaClient(intent);
				}
				break;
			default:
				logger.warn("onActivityResult: Unknown requestCode: {}", requestCode);
				break;
		}
	}

	/**
	 * The device integrity check runs before the key store capability checks. Any exception from
	 * either, checked or runtime, is rethrown as UnsupportedDeviceException, so callers catch one
	 * type.
	 */
	public void performCapabilityAndIntegrityCheck() throws Exception {
		try {
			deviceIntegrityCheck.checkIntegrity();
			keyStoreService.performCapabilityChecks();
		} catch (Exception e) {
			throw UnsupportedDeviceException.build(e, contextAdapter);
		}
	}

	public void updateLogs() {
		// Reapplies the logback configuration through the initializer built in the constructor.
		loggingInitializer.updateLogback();
	}

	@Deprecated()
	public void executeCreateBinding(final String url,
									 final VdaHeader vdaLabel,
									 final VdaHelpText vdaHelpText,
									 final Error errorCallback,
									 final JsonObjectSuccess jsonObjectSuccess) {
		logger.debug("executeCreateBinding: " + url);
		// Wraps the plain help text in a holder and delegates to that overload, so this path
		// always creates a VDA binding.
		executeCreateBinding(url, vdaLabel, new VdaHelpTextHolder(vdaHelpText.getValue()), errorCallback, jsonObjectSuccess);
	}

	/**
	 * Every binding start passes through these checks. VDA with a real header needs an activated
	 * VDA and a successful status query before startBindingProcess runs. Any non-VDA method is
	 * refused if a VDA is already activated, and all other cases start directly. Refusals reach
	 * errorCallback wrapped as BindingClientException.
	 */
	public final void createBinding(final String url,
							   final BindingAuthMethod auth,
							   final VdaHeader vdaLabel,
							   final VdaHelpTextHolder vdaHelpTextHolder,
							   final Error errorCallback,
							   final JsonObjectSuccess jsonObjectSuccess) {
		logger.debug("executeCreateBinding: {}, {}, {}, {}", url, auth, vdaHelpTextHolder, vdaLabel);
		// This listener is the only way into startBindingProcess here: it runs after a positive
		// status query or directly from the final branch.
		VdaComponentAdapter.StatusListener callback = new VdaComponentAdapter.StatusListener() {
			@Override
			public void success() {
				startBindingProcess(url, auth, vdaLabel, vdaHelpTextHolder, errorCallback, jsonObjectSuccess);
			}

			@Override
			public void error(Throwable t) {
				errorCallback.error(BindingClientException.build(t, contextAdapter));
			}
		};
		// For example, VDA with NO_AUTH fails this test and the next one, so it starts without
		// checking activation.
		if (auth == BindingAuthMethod.VDA && vdaLabel != VdaHeader.NO_AUTH) {
			if (!vdaComponentAdapter.isVdaActivated()) {
				errorCallback.error(BindingClientException.build(new VdaNotYetActivatedException(), contextAdapter));
			} else {
				vdaComponentAdapter.queryVdaStatus(callback);
			}
		} else if (auth != BindingAuthMethod.VDA && vdaComponentAdapter.isVdaActivated()) {
			errorCallback.error(BindingClientException.build(new VdaAlreadyActivatedException(), contextAdapter));
		} else {
			callback.success();
		}
	}

	public void executeCreateBinding(final String url,
									 final VdaHeader vdaLabel,
									 final VdaHelpTextHolder vdaHelpText,
									 final Error errorCallback,
									 final JsonObjectSuccess jsonObjectSuccess) {
		logger.debug("executeCreateBinding: " + url);
		createBinding(url, BindingAuthMethod.VDA, vdaLabel, vdaHelpText, errorCallback, jsonObjectSuccess);
	}

	/**
	 * Sets up the scanner for QR codes only, with rotation allowed and no beep. The prompt
	 * includes resumeInWebUrl, and the built-in missing-permission dialog is turned off.
	 * handleQrResult instead checks the result intent for a MISSING_CAMERA_PERMISSION flag.
	 */
	private void startQrScan(final String resumeInWebUrl, final QrCallback callback) {
		final ScanOptions options = new ScanOptions();

		options.setPrompt(context.getString(R.string.qr_scanner_help_text_eu, resumeInWebUrl));
		options.setOrientationLocked(false);
		options.setDesiredBarcodeFormats("QR_CODE");
		options.setCaptureActivity(QRScannerActivity.class);
		options.addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false);
		options.addExtra("BEEP_ENABLED", false);

		options.addExtra("QR_TITLE", context.getText(R.string.qr_scanner_header_title_eu).toString());
		final Intent scanIntent = options.createScanIntent(context);
		delegate.startActivityForResult(scanIntent, REQ_QR);

		// The result only arrives later through onActivityResult, where handleQrResult reads this
		// callback.
		activityCallbackStorage.qrCallback = callback;
	}

	public final Error wrapBindingError(final Error errorCallback) {
		// Logs at warn level, then forwards the same throwable unchanged.
		return throwable -> {
			logger.warn("BindingClient error", throwable);
			errorCallback.error(throwable);
		};
	}

	public final BindingClient.NoBinding noBindingCallback(final JsonObjectSuccess jsonObjectSuccess) {
		// Turns a missing binding into a normal success with success false; if building that JSON
		// fails, an empty object is sent instead of an error.
		return () -> {
			logger.debug("BindingClient noBinding");
			try {
				jsonObjectSuccess.success(new JSONObject().put("success", false));
			} catch (JSONException e) {
				jsonObjectSuccess.success(new JSONObject());
			}
		};
	}

	public final BindingClient.Success successCallback(final JsonObjectSuccess jsonObjectSuccess, final Error errorCallback) {
		// Converts the binding information to JSON; a JSON failure goes to errorCallback as an
		// InternalException.
		return information -> notifyBindingInformation(jsonObjectSuccess, errorCallback, information);
	}

	private void notifyBindingInformation(final JsonObjectSuccess jsonObjectSuccess, final Error errorCallback,
										  final BindingInformation bindingInformation) {
		logger.debug("BindingClient success: Got information {}", bindingInformation);
		try {
			jsonObjectSuccess.success(bindingInformationToJson(bindingInformation));
		} catch (JSONException e) {
			errorCallback.error(new InternalException(e));
		}
	}

	public final JSONObject bindingInformationToJson(final BindingInformation bindingInformation) throws JSONException {
		// Both validity dates use this US-locale pattern with milliseconds and a numeric zone
		// offset such as +0100. A new formatter is made on each call, so no instance is shared
		// between threads.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		return new JSONObject()
				.put("success", true)
				.put("environment", bindingInformation.getBindingEnvironment().getStringRepresentation())
				.put("subject", bindingInformation.getSubject())
				.put("bindingServiceUrl", bindingInformation.getBindingServiceUrl())
				.put("validFrom", dateFormat.format(bindingInformation.getValidFrom()))
				.put("validTo", dateFormat.format(bindingInformation.getValidTo()));
	}

	/**
	 * Only logs if no QR callback was stored. Null contents mean no code was read: a
	 * MISSING_CAMERA_PERMISSION flag set to true gives CameraPermissionDeniedException, and
	 * anything else gives UserCancellationException. A scanned string resumes the flow.
	 */
	public final void handleQrResult(final int resultCode, final Intent intent) {
		final ScanIntentResult scanResult = ScanIntentResult.parseActivityResult(resultCode, intent);
		final QrCallback qrCallback = activityCallbackStorage.qrCallback;
		if (qrCallback == null) {
			logger.warn("handleQrResult: Callback ({}) is null", qrCallback);
			return;
		}
		if (scanResult.getContents() == null) {
			if (intent != null && intent.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
				qrCallback.error(new CameraPermissionDeniedException());
			} else {
				qrCallback.error(new UserCancellationException());
			}
			return;
		}
		try {
			final String content = scanResult.getContents();
			logger.debug("handleQrResult: Got {}", content);
			// resumeQrAuth runs on a new thread, so the catch below only covers reading the
			// content and starting the thread, not failures inside resumeQrAuth.
			new Thread(() -> qrCallback.resumeQrAuth(content)).start();
		} catch (Exception e) {
			qrCallback.error(new UnexpectedErrorException(e));
		}
	}

	/**
	 * Expects the result intent's data URI to carry a slcommand query parameter in URL-safe
	 * Base64. It is decoded once here, and the stored processor resumes on a new thread. A missing
	 * intent, URI or parameter, a decode failure or no stored processor each reports
	 * VdaResultException with code 1 to the recorded error callback.
	 */
	public final void resumeVdaClient(final Intent intent) {
		Uri uri = null;
		if (null != intent) {
			uri = intent.getData();
		}
		String slCommandString = null;
		if (null != uri) {
			slCommandString = uri.getQueryParameter("slcommand");
		}
		if (intent != null && uri != null && slCommandString != null) {
			try {
				byte[] base64Bytes = Base64.decode(slCommandString, Base64.URL_SAFE);
				final String slCommand = new String(base64Bytes, Charset.defaultCharset());

				final SlCommandProcessor processor = activityCallbackStorage.commandProcessor;
				if (processor == null) {
					logger.error("resumeVdaClient: activityCallbackStorage is null");
					// Thrown into the catch below, so a missing processor is reported the same way
					// as a decode failure.
					throw new Exception("activityCallbackStorage is null");
				}
				// the resume should be called on another thread, so it does not block the UI thread
				new Thread(() -> resumeProcessor(processor, slCommand)).start();
			} catch (Exception e) {
				logger.warn("resumeVda: Error decoding slcommand", e);
				reportError(new VdaResultException(1, new UnexpectedErrorException("No result", e)));
			}
		} else {
			logger.warn("resumeVda: No result from VDA app");
			reportError(new VdaResultException(1, new UnexpectedErrorException("No result")));
		}
	}

	/**
	 * If the once-decoded text contains no brace, it is treated as still Base64 and decoded a
	 * second time; text that already contains a brace, such as JSON, is passed on unchanged.
	 */
	private void resumeProcessor(final SlCommandProcessor processor, final String slCommand) {
		String processSlCommand = slCommand;
		if (!processSlCommand.contains("{")) {
			byte[] base64Bytes = Base64.decode(slCommand, Base64.URL_SAFE);
			processSlCommand = new String(base64Bytes, Charset.defaultCharset());
		}
		processor.resume(processSlCommand);
	}

	/**
	 * Reports to the error callback recorded by the last process start; if none is recorded, the
	 * throwable is only logged as a warning and goes no further.
	 */
	public final void reportError(final Throwable t) {
		final Error error = activityCallbackStorage.error;
		if (error != null) {
			error.error(t);
		} else {
			logger.warn("safeError failed: No activityCallbackStorage");
		}
	}
}
