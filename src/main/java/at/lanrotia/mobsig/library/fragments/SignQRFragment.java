/*
 * Scans a QR code with the camera and sends it, together with the current TAN and session, to
 * complete a signature. onCreateView first checks the camera permission and hands sessionId and
 * data to NeedCameraPermissionsBeforeSignFragment if it is missing. The oegv theme is refused with
 * error 1. The scanner view passes decoded text to handleDecode, which starts SendQrCodeTask. Its
 * result comes back in handleQrResponse, and confirm, called directly or when a notification is
 * acknowledged, either finishes or restarts the scan.
 */
package at.lanrotia.mobsig.library.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreview;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener;
import at.lanrotia.mobsig.library.task.SendQrCodeTask;
import at.lanrotia.mobsig.library.task.SendQrCodeTaskListener;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignQRFragment extends BaseSignFragment implements QrViewFinderAndPreviewListener,
		SendQrCodeTaskListener, ConfirmCallbackInterface
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SignQRFragment.class);


	/* identifiers used for PopUp Notifications */
	public static final int NOTIFICATION_ID_SUCCESS = 1;
	/**
	 * Together with NOTIFICATION_ID_SUCCESS, this is the id given to NotificationUtil.notify and
	 * handed back to confirm, which branches on it.
	 */
	public static final int NOTIFICATION_ID_WRONG_QR_CODE = 2;

	private ProgressBar progressBar;

	private QrViewFinderAndPreview qrViewHandler;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");
		if (ActivityCompat.checkSelfPermission(context,
						Manifest.permission.CAMERA) !=
						PackageManager.PERMISSION_GRANTED)
		{

			NeedCameraPermissionsBeforeSignFragment next = new NeedCameraPermissionsBeforeSignFragment();
			// pass the session and the signature data on to the next fragment
			next.sessionId = sessionId;
			next.data = data;
			FragmentUtil.replaceFragment(fragmentActivity, next);
			// No view is inflated here, so the fragment returns null while the permission screen
			// replaces it.
			return null;
		}

		rootView = null;

		if (ThemeUtil.isOegv(context))
		{
			LOGGER.error("oegv with sign qr not allowed");
			fragmentActivity.handleError(1);
			return null;
		}
		else
		{
			title = getLifecycleActivity().getString(R.string.sign_fingerprint_lanrotia_title);
			rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_qr, container, false);

			// no back button ...
			fragmentActivity.disableBackIcon();
		}

		onCommonCreateView();

		progressBar = rootView.findViewById(R.id.progressBar);
		qrViewHandler = rootView.findViewById(R.id.qrViewHandler);

		if (progressBar != null)
		{
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.GONE);
		}

		if (qrViewHandler != null)
		{
			qrViewHandler.setListener(this);
		}

		// The four border views around the scanner are painted in the theme background colour.
		int bgColor = ThemeUtil.getBgColor(fragmentActivity);
		View borderView = rootView.findViewById(R.id.border_left);
		if (borderView != null)
		{
			borderView.setBackgroundColor(bgColor);
		}
		borderView = rootView.findViewById(R.id.border_right);
		if (borderView != null)
		{
			borderView.setBackgroundColor(bgColor);
		}

		borderView = rootView.findViewById(R.id.border_bottom);
		if (borderView != null)
		{
			borderView.setBackgroundColor(bgColor);
		}

		borderView = rootView.findViewById(R.id.border_top);
		if (borderView != null)
		{
			borderView.setBackgroundColor(bgColor);
		}


		return rootView;
	}


	private void disableView()
	{
		if (progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}

		// sendButton and showButton come from BaseSignFragment.
		ViewUtils.disable(sendButton);
		ViewUtils.disable(showButton);
	}

	private void enableView()
	{
		if (progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
		}

		ViewUtils.enable(sendButton);
		ViewUtils.enable(showButton);
	}

	@Override
	public void onResume()
	{
		LOGGER.debug("onResume");

		// The camera is started on every resume and paused in onPause, so it runs only while the
		// fragment is in front.
		if (qrViewHandler != null)
		{
			qrViewHandler.initCamera();
		}

		super.onResume();
	}

	@Override
	public void onPause()
	{
		LOGGER.debug("onPause");

		if (qrViewHandler != null)
		{
			qrViewHandler.pauseCamera();
		}

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Either orientation restarts the camera so the preview fits the new layout; other
		// orientation values leave it alone.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			qrViewHandler.pauseCamera();
			qrViewHandler.initCamera();
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			qrViewHandler.pauseCamera();
			qrViewHandler.initCamera();
		}
	}

	@Override
	public void onQrViewException(Exception e)
	{
		// Any scanner error ends with the framework bug message and exit.
		NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
	}

	@Override
	public void onQrViewRuntimeException(RuntimeException e)
	{
		NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
	}

	@Override
	public void onQrViewResult(String qrResult)
	{
		handleDecode(qrResult);
	}

	/**
	 * Nothing happens without a scanner view. The camera is paused, so no second code is decoded
	 * while the request runs; confirm restarts it after a wrong code.
	 */
	public void handleDecode(String qrData)
	{
		if (qrViewHandler == null)
		{
			return;
		}

		disableView();

		LOGGER.debug("Received qr code " + qrData);

		qrViewHandler.pauseCamera();

		String server = PreferenceData.getServer(context);
		String apiKey = PreferenceData.getApiKey(context);

		new SendQrCodeTask(server, apiKey, context, this, data.getTan(), qrData, sessionId).execute();
	}

	@Override
	public void handleQrResponse(QRStatus status)
	{
		LOGGER.debug("handleQrResponse with status " + status);

		// OK either asks for confirmation or calls confirm at once. WRONG_QR_CODE shows a
		// notification whose confirm re-enables scanning. NETWORK_ERROR raises error 3, and any
		// other status raises error 1.
		if (status == QRStatus.OK)
		{
			if (UserPreferences.isConfirmationNeeded(context))
			{
				String title = getString(R.string.qr_tan_success_title);
				String message = getString(R.string.qr_tan_success_message);
				NotificationUtil.notify(fragmentActivity, title, message, this, NOTIFICATION_ID_SUCCESS);
			}
			else
			{
				confirm(NOTIFICATION_ID_SUCCESS);
			}
		}
		else if (status == QRStatus.NETWORK_ERROR)
		{
			fragmentActivity.handleError(3);
		}
		else if (status == QRStatus.WRONG_QR_CODE)
		{
			String title = getString(R.string.qr_tan_error_title);
			String message = getString(R.string.qr_tan_error_message_wrong_tan);
			NotificationUtil.notify(fragmentActivity, title, message, this, NOTIFICATION_ID_WRONG_QR_CODE);
		}
		else
		{
			fragmentActivity.handleError(1);
		}
	}

	@Override
	public void confirm(int notificationId)
	{
		// handle success
		if (notificationId == NOTIFICATION_ID_SUCCESS)
		{
			// The signature is reported as successful before returning to RequestTanFragment.
			fragmentActivity.successfulSignature();
			FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
		}
		else if (notificationId == NOTIFICATION_ID_WRONG_QR_CODE)
		{
			// Confirmed to enable sending QR && start QR scan again
			enableView();

			if (qrViewHandler != null)
			{
				qrViewHandler.initCamera();
			}
		}
		// default
		else
		{
			// An id that is neither of the two constants is treated as error 1.
			fragmentActivity.handleError(1);
		}
	}

}
