/*
 * Wires one key store, device integrity check, pinned JWT verifier, HTTP client builder and
 * binding client factory together for a host reached through MdsDelegate, and offers
 * callback-based operations to create, query and destroy a binding and to start SAML
 * authentication. Creating a binding takes two steps: executeCreateBinding stores its callbacks in
 * fields and launches a QR scanner, then onActivityResult reads the scanned JSON and passes its
 * "url" to handleQrCodeResult on a new thread, which uses the stored callbacks. The scan result
 * must therefore reach onActivityResult of the same instance that started the scan. Results go to
 * callers as JSON objects with a boolean "success" key.
 */
package at.prilara.mds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.annotation.NonNull;

import at.prilara.authclient.LogHelper;
import at.prilara.bindingclient.BindingClient;
import at.prilara.bindingclient.PreferencesRevocationTokenStorage;
import at.prilara.common.AppIdService;
import at.prilara.common.BindingInformation;
import at.prilara.common.ContextAdapter;
import at.prilara.common.DeviceContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.QRScannerActivity;
import at.prilara.common.exception.detail.BindingDoesNotExistException;
import at.prilara.common.exception.detail.CameraPermissionDeniedException;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.common.exception.general.UnsupportedDeviceException;
import at.prilara.common.exception.internal.InternalException;
import at.prilara.common.log.ContextLoggingInitializer;
import at.prilara.common.log.MdsLogbackConfig;
import at.prilara.common.saml.SamlJwtAuthnStrategy;
import at.prilara.oegvat.BindingClientFactory;
import at.prilara.oegvat.DefaultHttpClientBuilder;
import at.prilara.oegvat.R;
import at.prilara.oegvat.SamlClientFactory;
import at.prilara.utils.AndroidKeyStoreService;
import at.prilara.utils.JwtSignatureVerifier;
import at.prilara.utils.KeyStoreService;

import at.prilara.utils.PinnedJwtSignatureVerifier;
import at.prilara.utils.deviceintegrity.DeviceIntegrityCheck;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

public class MdsPlugin {
	public static final Logger LOGGER = LoggerFactory.getLogger(MdsPlugin.class);

	/**
	 * Request code given to the delegate when launching the scanner and matched in
	 * onActivityResult; any other code is only logged.
	 */
	private static final int QR_CODE_REQUEST = 4801;
	public final KeyStoreService keyStoreService;
	public final ContextAdapter contextAdapter;
	public final MdsDelegate delegate;

	public final DeviceIntegrityCheck deviceIntegrityCheck;

	public final BindingClientFactory bindingClientFactory;

	public final AppIdService appIdService;
	public final Activity activity;

	// fields set during QR activity
	public Error error = null;
	/**
	 * Both fields are replaced on every executeCreateBinding call, so a second scan started before
	 * the first result arrives takes over the callbacks of the first.
	 */
	public JsonObjectSuccess successCallback = null;

	/**
	 * The same keyStoreService, contextAdapter and httpClientBuilder instances are passed to both
	 * the SAML client factory and the binding client factory, so both work on one key store and
	 * one client setup.
	 */
	public MdsPlugin(Context context, Activity mainActivity, MdsDelegate delegate) {
		activity = mainActivity;
		new ContextLoggingInitializer(context, new MdsLogbackConfig("LIB-MDS", "mds", "at.prilara"));

		this.contextAdapter = new DeviceContextAdapter(context, "SPB App");

		this.delegate = delegate;

		appIdService = new PreferencesAppIdService(context);

		this.keyStoreService = new AndroidKeyStoreService(context, delegate, "binding-key", "binding-cert");

		this.deviceIntegrityCheck = new DeviceIntegrityCheck(context, delegate);
		final var verifier = createJwtVerifier(context);
		var httpClientBuilder = new DefaultHttpClientBuilder();

		var samlClientFactory = new SamlClientFactory(this.keyStoreService, httpClientBuilder, null, null, this.contextAdapter);
		var bindingTokenStorage = new PreferencesRevocationTokenStorage(context);
		this.bindingClientFactory = new BindingClientFactory(httpClientBuilder, this.keyStoreService, appIdService, verifier, samlClientFactory, bindingTokenStorage, this.contextAdapter, null, null);
	}

	/**
	 * Loads the pinned keys from the mds_jwt_keys XML resource; an I/O or parse failure becomes an
	 * IllegalStateException, which makes the constructor fail.
	 */
	public final JwtSignatureVerifier createJwtVerifier(Context ctx) {
		try {
			return new PinnedJwtSignatureVerifier(ctx, R.xml.mds_jwt_keys);
		} catch (IOException | XmlPullParserException e) {
			LOGGER.error("Could not initialize PinnedJwtSignatureVerifier", e);
			throw new IllegalStateException("Could not initialize PinnedJwtSignatureVerifier", e);
		}
	}

	public void executeCreateBinding(String qrHint, Error error, JsonObjectSuccess callback) {
		LOGGER.debug("executeCreateBinding: '{}'", qrHint);
		// Uses a fixed German scanner title and forwards to the four-argument overload.
		executeCreateBinding(
				"Bindung erstellen",
				qrHint, error, callback);
	}

	public void executeDestroyAfterDeviceCheck() {
		// Passes true as the dontInformServer flag and ignores both the success and the no-binding
		// outcome, so nothing is reported back.
		bindingClientFactory.createBindingClient().destroyBinding(true, it -> {
			// do nothing
		}, () -> {
			// do nothing
		});
	}

	/**
	 * On success the callback gets the JSON of the information handed back by the binding client;
	 * with no binding it gets {"success": false}; errorCallback is used only if the JSON cannot be
	 * built.
	 */
	public void executeDestroyBinding(@NonNull Error errorCallback, @NonNull JsonObjectSuccess successCallback, boolean dontInformServer) {
		LOGGER.debug("executeDestroyBinding");

		bindingClientFactory.createBindingClient().destroyBinding(dontInformServer,
				createBindingSuccessCallback(successCallback, errorCallback),
				createNoBindingCallback(successCallback));
	}

	@NonNull
	public final BindingClient.NoBinding createNoBindingCallback(JsonObjectSuccess successCallback) {
		// Here "success": false means nothing existed to destroy, not a failure; if even that put
		// fails, an empty object is sent, so the success callback is always called.
		return () -> {
			LOGGER.debug("BindingClient noBinding");
			try {
				// There's no binding, so nothing was destroyed, so nothing went wrong
				successCallback.success(new JSONObject().put("success", false));
			} catch (JSONException e) {
				// could not write JSON
				successCallback.success(new JSONObject());
			}
		};
	}

	public void executeHasBinding(@NonNull Error error, @NonNull JsonObjectSuccess success) {
		LOGGER.debug("executeHasBinding");

		// Runs synchronously on the calling thread; a null result means no binding and is reported
		// as {"success": false}, not as an error.
		BindingInformation bindingInformation = bindingClientFactory.createBindingClient().getBindingInformation();

		try {
			if (bindingInformation != null) {
				success.success(bindingInformationToJson(bindingInformation));
			} else
				success.success(new JSONObject().put("success", false));
		} catch (JSONException e) {
			LOGGER.error("executeHasBinding: error", e);
			error.error(new InternalException(e));
		}
	}

	public void executeStartAuth(final String samlRequest, final String webviewOrigin, String relayState, Error error, JsonObjectSuccess success) {
		// doNotLoadUrl is false, so on success the delegate sets the cookie and loads the URL
		// instead of the caller getting JSON.
		executeStartAuth(samlRequest, webviewOrigin, relayState, false, error, success);
	}

	@SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Determine which activity was behind the result code and handle it
		switch (requestCode) {
			case QR_CODE_REQUEST:

				ScanIntentResult scanResult = ScanIntentResult.parseActivityResult(resultCode, intent);
				// Null contents means the scanner returned no code; the MISSING_CAMERA_PERMISSION
				// extra tells a denied camera permission apart from a user cancellation, and error
				// is null if no scan was started on this instance.
				if (scanResult.getContents() == null) {
					if ((intent != null) && intent.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
						if (error != null) {
							error.error(new CameraPermissionDeniedException());
						} else {
							LOGGER.warn("onActivityResult: No error callback to report camera permission denied");
						}
					} else {
						if (error != null) {
							error.error(new UserCancellationException());
						} else {
							LOGGER.warn("onActivityResult: No error callback to report user cancellation");
						}
					}
					break;
				}
				LOGGER.debug(("onActivityResult: Got " + scanResult.getContents()));
				try {
					@SuppressLint("UseRequiresApi")
					Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null)
						vibrator.vibrate(200);
				} catch (Throwable t) {
					// Ignore, vibration is optional
				}

				try {
					// The scanned text must be a JSON object with a string "url", such as {"url":
					// "..."}; non-JSON text or a missing key throws and is reported as
					// UnexpectedErrorException.
					JSONObject json = new JSONObject(new JSONTokener(scanResult.getContents()));
					// The binding callbacks are later called on the background thread started
					// below, not on the thread that delivered the activity result.
					final String url = json.getString("url");

					// Run in a background thread:
					new Thread(() -> handleQrCodeResult(url)).start();

				} catch (Exception e) {
					// If no callback was stored, a parse failure is dropped without a log entry.
					if (error != null) error.error(new UnexpectedErrorException(e));
				}

				break;
			default:
				LOGGER.warn("onActivityResult: Unknown requestCode: {}", requestCode);
		}
	}

	public void performCapabilityAndIntegrityCheck() throws Exception {
		LOGGER.debug("performCapabilityAndIntegrityCheck");
		try {
			// Integrity is checked before the key store capabilities, so a failed integrity check
			// skips the second check; either failure is wrapped as UnsupportedDeviceException.
			deviceIntegrityCheck.checkIntegrity();

			keyStoreService.performCapabilityChecks();
		} catch (Exception e) {
			throw UnsupportedDeviceException.build(e, contextAdapter);
		}
	}

	public void executeStartAuth(final String samlRequest, final String webviewOrigin, String relayState, boolean doNotLoadUrl, Error error, JsonObjectSuccess success) {
		LOGGER.debug("executeStartAuth: " + webviewOrigin + ", " + samlRequest + ", " + doNotLoadUrl);
		BindingClient bindingClient = bindingClientFactory.createBindingClient();
		// Two preconditions are checked in order, an existing binding subject and a currently
		// valid binding; each failure reports an AuthenticationException and returns before
		// anything is signed.
		if (bindingClient.getBindingSubject() == null) {
			error.error(AuthenticationException.build(new BindingDoesNotExistException(), contextAdapter));
			return;
		}
		if (!bindingClient.isBindingValidCurrently()) {
			error.error(AuthenticationException.build(new CertificateException("Binding invalid"), contextAdapter));
			return;
		}

		// The completion strategy reports through the same error callback as the signing strategy.
		final var completionStrategy = new MdsSamlCompletionStrategy(error, contextAdapter);
		SamlJwtAuthnStrategy strategy = new SamlJwtAuthnStrategy(keyStoreService, error, contextAdapter, completionStrategy);
		LOGGER.debug("executeStartAuth: calling signChallenge");
		// HttpUrl.get throws IllegalArgumentException for a malformed origin, which reaches the
		// caller directly rather than the error callback.
		strategy.signChallenge(samlRequest, HttpUrl.get(webviewOrigin), relayState, (url, setCookieCmd) ->
				handleSignChallengeResult(doNotLoadUrl, success, error, url, setCookieCmd));

	}

	/**
	 * Create a new binding ("activate an app" aka SBP )
	 *
	 * @param title    title shown in the QR scanner
	 * @param qrHint   provide a short text (e.g. how to obtain a QR code) to guide the user during scan
	 * @param error    to return any errors via callbacks
	 * @param callback returns JSON object if the binding was created successfully, and an error otherwise
	 */
	public void executeCreateBinding(String title, String qrHint, @NonNull Error error, @NonNull JsonObjectSuccess callback) {
		LOGGER.debug("executeCreateBinding: '{}', '{}'", title, qrHint);
		// The callbacks are stored before launching because the result arrives later and
		// separately through onActivityResult.
		this.error = error;
		this.successCallback = callback;

		ScanOptions scanOptions = new ScanOptions();
		scanOptions.setPrompt(qrHint);
		scanOptions.setOrientationLocked(false);
		scanOptions.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
		scanOptions.setCaptureActivity(QRScannerActivity.class);
		// Extras read by the capture activity: no camera permission dialog, no beep, and the
		// caller's title.
		scanOptions.addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false);
		scanOptions.addExtra("BEEP_ENABLED", false);
		scanOptions.addExtra("QR_TITLE", title);
		Intent intent = scanOptions.createScanIntent(this.activity);

		// The host must route the result back to onActivityResult with this request code, or the
		// stored callbacks are never called.
		delegate.startActivityForResult(intent, QR_CODE_REQUEST);
	}

	@NonNull
	public final BindingClient.Success createBindingSuccessCallback(JsonObjectSuccess callback, Error error) {
		// Adapts a binding client success into the JSON reported by notifyBindingSuccess; a JSON
		// failure goes to error.
		return it -> notifyBindingSuccess(callback, error, it);
	}

	private void notifyBindingSuccess(JsonObjectSuccess callback, Error error, BindingInformation bindingInformation) {
		LOGGER.debug("BindingClient success: Got information {}", bindingInformation);
		try {
			callback.success(bindingInformationToJson(bindingInformation));
		} catch (JSONException e) {
			error.error(new InternalException(e));
		}
	}

	@NonNull
	public final JSONObject bindingInformationToJson(BindingInformation bindingInformation) throws JSONException {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe and this
		// runs on background threads too; the pattern gives local time with milliseconds and a
		// numeric zone offset such as +0100, in US locale.
		var sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		return new JSONObject()
				.put("success", true)
				.put("environment", bindingInformation.getBindingEnvironment().getStringRepresentation())
				.put("subject", bindingInformation.getSubject())
				.put("bindingServiceUrl", bindingInformation.getBindingServiceUrl())
				.put("validFrom", sdf.format(bindingInformation.getValidFrom()))
				.put("validTo", sdf.format(bindingInformation.getValidTo()));
	}

	@NonNull
	public final Error createBindingErrorCallback(Error callback) {
		// Logs the failure and forwards the same object unchanged.
		return it -> {
			LOGGER.warn("BindingClient error", it);
			callback.error(it);
		};
	}

	private void handleSignChallengeResult(boolean doNotLoadUrl, JsonObjectSuccess success, Error error, HttpUrl url, Cookie cookie) {
		// With doNotLoadUrl the caller gets the URL and cookie as strings and loads them itself;
		// otherwise the cookie is set before the URL is loaded, so the cookie is in place when the
		// page is requested.
		if (doNotLoadUrl) {
			LOGGER.info("executeStartAuth: DoNotLoadUrl=true");
			try {
				success.success(new JSONObject()
						.put("success", true)
						.put("url", url.toString())
						.put("cookie", cookie.toString())
				);
			} catch (JSONException e) {
				LOGGER.error("executeStartAuth: error", e);
				error.error(new InternalException(e));
			}

		} else {
			LOGGER.info(("executeStartAuth: Calling setCookie and loadUrl for " + url.toString()));
			delegate.setCookie(url.toString(), cookie.toString());
			delegate.loadUrl(url.toString());
		}
	}

	private void handleQrCodeResult(final String url) {
		// Reads the callbacks once at thread start, so a later executeCreateBinding does not
		// redirect the result of this binding.
		Error error = this.error;
		JsonObjectSuccess success = this.successCallback;

		LogHelper.logConcatenated("executeCreateQrBinding: ", url, LOGGER);

		// The success and error adapters built below both use the callbacks read above.
		BindingClient bindingClient = bindingClientFactory.createBindingClientForMdsBinding();

		// generate a new app id before binding
		appIdService.generateNewAppId();
		bindingClient.getBindingWithQrCode(url, createBindingSuccessCallback(success, error), createBindingErrorCallback(error));
	}
}
