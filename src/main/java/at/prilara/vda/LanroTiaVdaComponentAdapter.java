/*
 * Connects the app's VdaComponentAdapter interface to a mobile signature library. Most actions
 * either build an Intent for one of the library's activities and hand it to the caller's IPC
 * callback, or start one of the library's background tasks, which reports back through a listener.
 * Result codes from those activities and tasks become the app's exception types through
 * exceptionForCode, which getExceptionForVdaResult and the push path both use. The deprecated
 * overloads wrap their enum arguments in holder objects and delegate to the holder versions. The
 * Context given at construction is passed to every library call and Intent.
 */
package at.prilara.vda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.prilara.common.AppIdService;
import at.prilara.common.ContextAdapter;
import at.prilara.common.IpcCallback;
import at.prilara.common.SignatureButtonLabel;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.SlCommandProcessor;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.AirplaneModeException;
import at.prilara.common.exception.detail.GeneralErrorException;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.NetworkException;
import at.prilara.common.exception.detail.PasswordWrongButtonException;
import at.prilara.common.exception.detail.ProtectedDataNotAvailableException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.detail.VdaAlreadyActivatedException;
import at.prilara.common.exception.detail.VdaBindingInvalidatedException;
import at.prilara.common.exception.detail.VdaCertificateExpiredException;
import at.prilara.common.exception.detail.VdaCertificateRevokedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.lanrotia.mobsig.library.DeregistrationActivity;
import at.lanrotia.mobsig.library.GetContractDataTask;
import at.lanrotia.mobsig.library.GetEidRegStatusTask;
import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.PushActivityTask;
import at.lanrotia.mobsig.library.PushActivityTaskListener;
import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.RegistrationActivity;
import at.lanrotia.mobsig.library.SL1Activity;
import at.lanrotia.mobsig.library.SL2Activity;
import at.lanrotia.mobsig.library.StatusVDACompOnlineTask;

import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanroTiaVdaComponentAdapter implements VdaComponentAdapter {

	public static final Logger logger = LoggerFactory.getLogger(LanroTiaVdaComponentAdapter.class);

	public final AppIdService appIdService;
	public final ContextAdapter contextAdapter;
	public final Context context;

	public LanroTiaVdaComponentAdapter(final Context context, final AppIdService appIdService, final ContextAdapter contextAdapter) {
		this.context = context;
		this.appIdService = appIdService;
		this.contextAdapter = contextAdapter;
	}

	/**
	 * Maps a library result code to the app exception for it and attaches cause. It returns null
	 * only for Activity.RESULT_OK (-1). Any code without a case, such as 16 or 17, becomes an
	 * UnexpectedErrorException that names the code. Codes 0 and 5 both mean user cancellation, and
	 * codes 6 and 10 both mean not yet activated.
	 */
	public final Exception exceptionForCode(final int code, final Exception cause) {
		switch (code) {
			case 0:
				return new UserCancellationException(cause);
			case Activity.RESULT_OK:        // success
				return null;
			case 1:
				return new GeneralErrorException(cause);
			// Code 3 is a connectivity failure, and the exception it becomes depends on device
			// state at mapping time. The same code can therefore give different exceptions on
			// different calls.
			case 2:
				return new VdaAlreadyActivatedException(cause);
			case 3:
				// check for Airplane Mode
				if (contextAdapter.isAirplaneModeActivated())
					return new AirplaneModeException(cause);
				else
					return new NetworkException(cause);
			case 4:
				return new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.VDA_UNSUPPORTED_DEVICE, cause);
			case 5:
				return new UserCancellationException(cause);
			case 6:
				return new VdaNotYetActivatedException(cause);
			case 7:
				return new UnexpectedErrorException("No open signature", cause);
			case 8:
				return new VdaBindingInvalidatedException(cause);
			case 9:
				return new UnexpectedErrorException("Unknown server", cause);
			case 10:
				return new VdaNotYetActivatedException(cause);
			case 11:
				return new UnexpectedErrorException("Missing parameter", cause);
			case 12:
				return new UnexpectedErrorException("Activation code expired", cause);
			case 13:
				return new VdaBindingInvalidatedException("Key deleted", cause);
			case 14:
				return new UnexpectedErrorException("Server Message", cause);
			case 15:
				return new UnexpectedErrorException("Contract not accepted, VDA not activated", cause);
			case 18:
				return new ProtectedDataNotAvailableException(cause);
			case 19:
				return new VdaCertificateExpiredException(cause);
			case 20:
				return new VdaCertificateRevokedException(cause);
			case 21:
				return new PasswordWrongButtonException(cause);
			default:
				return new UnexpectedErrorException("Unknown error: " + code, cause);
		}
	}

	@Override
	public boolean acceptRedirect(final String redirectUrl, final boolean allowExtended) {
		// Accepts a redirect only if it starts with the vdaapp prefix, or if it is an https URL
		// whose host equals one of two fixed hosts, ignoring case. A plain http URL to the same
		// host is rejected.
		return redirectUrl.startsWith("vdaapp") || isHttpsHost(redirectUrl, "www.handy-signatur.at") ||
				isHttpsHost(redirectUrl, "www.a-trust.at");
	}

	/**
	 * Parsing with Uri means a host that only appears in the path or query does not match. A
	 * missing scheme or host gives null, which fails both equalsIgnoreCase checks.
	 */
	private static boolean isHttpsHost(final String url, final String host) {
		final Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost());
	}

	@Override
	@Deprecated
	public void activate(final String vdaEnvironment, final VdaHelpText helpTextId,
						 final IpcCallback ipcCallback, final Success success) {
		activate(vdaEnvironment, new VdaHelpTextHolder(helpTextId.getValue()), ipcCallback, success);
	}

	@Override
	public void activate(final String vdaEnvironment, final VdaHelpTextHolder helpTextId,
						  final IpcCallback ipcCallback, final Success success) {
		logger.debug("activate: " + vdaEnvironment);

		Intent intent = new Intent(context, RegistrationActivity.class);
		intent.putExtra("apiKey", "YOUR_API_KEY");
		VdaEnvironment env;
		// valueOf is case-sensitive and needs an exact constant name. For example, "p" throws and
		// falls back to A.
		try {
			env = VdaEnvironment.valueOf(vdaEnvironment);
		} catch (IllegalArgumentException e) {
			// unknown names fall back to automatic server selection
			env = VdaEnvironment.A;
		}
		final String server;
		// Only P, Q and T pick a fixed server. A, and any other constant, sends "automatic" to the
		// registration screen.
		switch (env) {
			case P:
				server = "handy-signatur.at";
				break;
			case Q:
				server = "hs-abnahme.a-trust.at";
				break;
			case T:
				server = "test1.a-trust.at";
				break;
			default:
				server = "automatic";
		}
		intent.putExtra("server", server);
		// The registration screen receives the host app id, the device's friendly name and the
		// help text id alongside the server.
		intent.putExtra("hostAppId", appIdService.getCurrentAppId());
		intent.putExtra("deviceFriendlyName", contextAdapter.getDeviceFriendlyName());
		intent.putExtra("HelpTextId", helpTextId.getValue());
		ipcCallback.startIpcIntent(intent);
	}

	@Override
	public void deactivate(final IpcCallback ipcCallback, final Success success) {
		logger.debug("deactivate");
		Intent intent = new Intent(context, DeregistrationActivity.class);
		ipcCallback.startIpcIntent(intent);
	}

	@Override
	public void destroySilently() {
		// Deletes all library data for this context without asking the user.
		MobSigLibraryInfo.deleteAllLibraryDataWithoutConfirmation(context);
	}

	@Override
	@Deprecated
	public void callVdaComponent(final SlCommandProcessor slCommandProcessor,
								 final VdaClientIpcCallback vdaClientIpcCallback, final String redirectUrl,
								 final JSONObject slCommand, final SignatureButtonLabel signatureButtonLabel,
								 final VdaHelpText vdaHelpText) {
		callVdaComponent(slCommandProcessor, vdaClientIpcCallback, redirectUrl, slCommand,
				new SignatureButtonLabelHolder(signatureButtonLabel.getValue()),
				new VdaHelpTextHolder(vdaHelpText.getValue()));
	}

	@Override
	public void callVdaComponent(final SlCommandProcessor slCommandProcessor,
			final VdaClientIpcCallback vdaClientIpcCallback, final String redirectUrl,
			final JSONObject slCommand, final SignatureButtonLabelHolder signatureButtonLabel,
			final VdaHelpTextHolder vdaHelpText) {
		logger.debug("callVdaComponent: " + redirectUrl);
		logger.debug(String.format("getIntentForSignature: %s", slCommand));
		// Serializes the command with the platform default charset. It then encodes it as URL-safe
		// Base64 with no line wrapping, so the value contains no '+', '/' or newlines; '=' padding
		// remains.
		String slCommandBase64 = Base64.encodeToString(slCommand.toString().getBytes(Charset.defaultCharset()), Base64.NO_WRAP | Base64.URL_SAFE);

		// The redirect URL keeps its existing query and gains a fixed return URL and the encoded
		// command. Uri.Builder percent-encodes the appended values.
		Uri uri = Uri.parse(redirectUrl).buildUpon().
				appendQueryParameter("slIPCReturnUrl", "app://app").
				appendQueryParameter("slcommand", slCommandBase64).
				build();

		// The signature screen reads the button label and help text ids from extras, and the full
		// request from the Intent data.
		Intent intent = new Intent(context, SL2Activity.class);
		intent.putExtra("ButtonLabelId", signatureButtonLabel.getValue());
		intent.putExtra("HelpTextId", vdaHelpText.getValue());
		intent.setData(uri);

		vdaClientIpcCallback.startIpcIntent(slCommandProcessor, intent);
	}

	/**
	 * A code of -1 is Activity.RESULT_OK and means success. Any other code goes to error together
	 * with the mapped exception, which has no cause; for example, 3 gives a NetworkException or an
	 * AirplaneModeException.
	 */
	private void onPushActivityResult(PushActivationCallback callback, int resultCode) {
		if (resultCode == -1) {
			callback.success();
		} else {
			callback.error(resultCode, exceptionForCode(resultCode, null));
		}
	}

	@Override
	public void activatePush(boolean activatePush, PushActivationCallback callback) {
		logger.debug("activatePush: " + activatePush);

		// The lambda captures callback, so each task reports only to the caller that started it.
		PushActivityTaskListener pushActivityTaskListener = resultCode -> onPushActivityResult(callback, resultCode);
		new PushActivityTask(context, pushActivityTaskListener, activatePush).execute();
	}

	@Override
	public void setPushId(String pushId) {
		MobSigLibraryInfo.setPushId(context, pushId);
	}

	@Override
	public void handlePush(String pushData, IpcCallback ipcCallback) {
		logger.debug("handlePush: " + pushData);
		Intent intent = new Intent(context, SL1Activity.class);
		intent.putExtra("pushData", pushData);
		ipcCallback.startIpcIntent(intent);
	}

	@Override
	public boolean isVdaActivated() {
		return MobSigLibraryInfo.isActivated(context);
	}

	@Override
	public VdaEnvironment getEnvironment() {
		// Maps the stored server name back to an environment, ignoring case. Any other value,
		// including "automatic" or null, gives P, so this method never returns A.
		String vdaServer = MobSigLibraryInfo.getServer(context);

		/*
		can be one of:
			 P = "handy-signatur.at",
			 Q = "hs-abnahme.a-trust.at",
			 T = "test1.a-trust.at",
			 A = "automatic"
		*/

		if ("test1.a-trust.at".equalsIgnoreCase(vdaServer))
			return VdaEnvironment.T;
		else if ("hs-abnahme.a-trust.at".equalsIgnoreCase(vdaServer))
			return VdaEnvironment.Q;
		else if ("handy-signatur.at".equalsIgnoreCase(vdaServer))
			return VdaEnvironment.P;
		else {
			return VdaEnvironment.P;
		}
	}

	@Override
	public void queryVdaStatus(StatusListener statusListener) {
		// Runs the online status query as a library task. Results reach statusListener through a
		// VdaStatusListener built with the context.
		new StatusVDACompOnlineTask(context, new VdaStatusListener(statusListener, context)).execute();
	}

	@Override
	public void getEidRegistrationStatus(EidRegistrationStatusCallback eidRegistrationStatusCallback) {
		// The method reference adapts the caller's success method into the task's listener.
		new GetEidRegStatusTask(context, eidRegistrationStatusCallback::success).execute();
	}

	@Override
	public void getVdaContractInfo(final ContractInfoCallback contractInfoCallback) {
		// Adapts the V4 result to the older callback. errorCode and the fields after
		// validTo are dropped.
		getVdaContractInfoV4(new ContractInfoCallbackV4() {
			@Override
			public void success(int errorCode, int contractType, String certificate, String firstname, String lastname, boolean phoneNumberStored, Date validTo, boolean canUpgradeToFull, String subjectSerialNumber, String contractId, String contractIdHex, boolean canSendPushNotification) {
				contractInfoCallback.success(contractType, certificate, firstname, lastname, phoneNumberStored, validTo);
			}
		});
	}

	@Override
	public void getVdaContractInfoV2(final ContractInfoCallbackV2 contractInfoCallbackV2) {
		// V2, V3 and V4 all run the same GetContractDataTask. Only the type of the callback passed
		// in differs.
		new GetContractDataTask(context, contractInfoCallbackV2::success).execute();
	}

	@Override
	public void getVdaContractInfoV3(final ContractInfoCallbackV3 contractInfoCallbackV3) {
		new GetContractDataTask(context, contractInfoCallbackV3::success).execute();
	}

	@Override
	public void getVdaContractInfoV4(final ContractInfoCallbackV4 contractInfoCallbackV4) {
		new GetContractDataTask(context, contractInfoCallbackV4::success).execute();
	}

	@Override
	public void resetPassword(boolean requestBindingCertificate, String otp, IpcCallback ipcCallback) {
		final Intent intent = new Intent(context, PwdResetActivity.class);
		// bindingCert is sent as the int 1 or 0, not as a boolean.
		intent.putExtra("bindingCert", requestBindingCertificate ? 1 : 0);
		// A null, empty or whitespace-only otp is left out entirely. A non-blank otp is sent
		// untrimmed.
		if (otp != null && !otp.trim().isEmpty()) {
			intent.putExtra("otp", otp);
		}
		ipcCallback.startIpcIntent(intent);
	}

	@Override
	public boolean isDeviceSupported() {
		return MobSigLibraryInfo.isSL2Supported(context);
	}

	@Override
	@Deprecated
	public void showSignatureScreen(VdaHelpText helpText, IpcCallback ipcCallback) {
		showSignatureScreen(new VdaHelpTextHolder(helpText.getValue()), ipcCallback);
	}

	@Override
	public void showSignatureScreen(VdaHelpTextHolder helpText, IpcCallback ipcCallback) {
		logger.debug("showSignatureScreen");
		Intent intent = new Intent(context, SL1Activity.class);
		intent.putExtra("HelpTextId", helpText.getValue());
		ipcCallback.startIpcIntent(intent);
	}

	@Override
	public ExceptionContainer getExceptionForVdaResult(int startVdaOptionResult, Intent data) {
		Exception cause = null;
		if (data != null) {
			// The inner result is used only when both extras are present. The inner code defaults
			// to RESULT_OK, which maps to a null cause.
			if (data.hasExtra("innerResultHandled") && data.hasExtra("innerResultCode")) {
				data.getBooleanExtra("innerResultHandled", true);
				int innerCode = data.getIntExtra("innerResultCode", Activity.RESULT_OK);
				cause = exceptionForCode(innerCode, null);
			}
		}
		// For example, outer code 1 with inner code 3 gives a GeneralErrorException whose cause is
		// the network or airplane-mode exception, and the container holds both. Outer code -1
		// gives a null top exception even when an inner cause exists.
		Exception top = exceptionForCode(startVdaOptionResult, cause);
		return new ExceptionContainer(top, cause);
	}

}
