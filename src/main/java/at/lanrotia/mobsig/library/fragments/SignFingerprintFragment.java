/*
 * Signs the reference value plus nonce of the current request with the hardware-backed
 * "SecondFactorKey" after a biometric prompt, then submits the signature. `sign` prepares the
 * bytes and the `Signature`, and starts the prompt. The biometric manager then calls back
 * `onATBiometricManagerSucceeded`, which signs the stored bytes and starts `SubmitSignatureTask`.
 * The task's result arrives in `submitSignatureFinished`, where `m_NextStep` decides between the
 * two password-reset screens and the normal success or failure notice. Buttons are disabled when
 * signing starts and re-enabled on most error and finish paths, so the user can retry.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.ButtonLabel;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.task.SubmitSignatureListener;
import at.lanrotia.mobsig.library.task.SubmitSignatureTask;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManager;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.CsrUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SignFingerprintFragment extends BaseSignFragment implements ATBiometricManagerCallback, ConfirmCallbackInterface, SubmitSignatureListener
{
	final private static Logger LOGGER = LoggerFactory.getLogger(SignFingerprintFragment.class);

	/**
	 * Dialog ids passed to the notifiers so that `confirm` can tell which dialog was acknowledged.
	 */
	private final int ID_KEY_INVALIDATED = 1;
	private final int ID_SIGN_FINISHED_DLG = 2;

	private ATBiometricManager biometricManager;
	/**
	 * Bytes to be signed, kept from `sign` until the biometric success callback feeds them to the
	 * signature.
	 */
	private byte[] tbsb = null;
	/**
	 * With the default `notSpecified`, `submitSignatureFinished` uses the plain signing outcome
	 * and not a password-reset screen.
	 */
	private NextStep m_NextStep = NextStep.notSpecified;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");

		// A new manager is created for each view, bound to this fragment as its callback.
		biometricManager = new ATBiometricManager(context, this);

		rootView = null;

		if (ThemeUtil.isOegv(context)) 
		{
			title = getLifecycleActivity().getString(R.string.sign_fingerprint_oegv_title_bar);
			rootView = inflater.inflate(R.layout.fragment_oegv_sign_fingerprint, container, false);
			sendButton = (Button) rootView.findViewById(R.id.buttonNext);

			if (null != sendButton)
			{
				sendButton.setText(ButtonLabel.getLabel(fragmentActivity, fragmentActivity.buttonLabelId));
			}
		} 
		else 
		{
			title = getLifecycleActivity().getString(R.string.sign_fingerprint_lanrotia_title);
			rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_fingerprint, container, false);
			// Only the non-Oegv layout disables the back icon; the Oegv branch instead labels the
			// send button.
			fragmentActivity.disableBackIcon();
		}

		onCommonCreateView();

		if (null != sendButton)
		{
			sendButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					sign();
				}
			});
		}

		biometricManager.init();

		if (ThemeUtil.isOegv(context)) 
		{
			biometricManager.setTitle(getString(R.string.oegv_biometric_sign_dialog_title));
			biometricManager.setDescription(getString(R.string.oegv_biometric_sign_dialog_description));
		} 
		else 
		{
			biometricManager.setTitle(getString(R.string.biometric_sign_dialog_title));
			biometricManager.setDescription(getString(R.string.biometric_sign_dialog_description));
		}

		// The title and description set here are defaults; `sign` replaces the description with
		// request details just before prompting.
		biometricManager.setNegativeButtonText(getString(R.string.button_cancel));

		return rootView;
	}

	public void setNextStep(NextStep nextStepInput)
	{
		m_NextStep = nextStepInput;
	}
	
	public void sign() 
	{
		disableButtons();

		// For example, reference value "R1" and nonce "N9" give "R1N9", whose UTF-8 bytes become
		// `tbsb`.
		String data_to_be_signed = data.getReferenceValue() + data.getNonceToSign();

		try 
		{
			this.tbsb = data_to_be_signed.getBytes("UTF-8");
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The Android key store needs `load(null)` before keys can be read from it.
			keyStore.load(null);
			PrivateKey key = (PrivateKey) keyStore.getKey("SecondFactorKey", null);
			// The signature is only prepared here; data is fed and signed in `finishSignature`,
			// after the biometric prompt unlocks the key.
			Signature sig = CsrUtil.prepareSignature(key);
			updateBiometricDialogMsg();

			// When the prompt cannot be started, the error is handed to the activity and the
			// buttons stay disabled.
			if (!biometricManager.execute(sig))
			{
				LOGGER.error("error execute biometricmanager");
				fragmentActivity.handleError(1);
			}
		} 
		catch (KeyPermanentlyInvalidatedException ex)
		{
			// The key can no longer be used. The Oegv theme reports this through the activity,
			// while the other theme shows a notice whose confirmation reaches `confirm` with
			// `ID_KEY_INVALIDATED`.
			if (ThemeUtil.isOegv(context)) 
			{
				fragmentActivity.handleError(8);
			} 
			else 
			{
				NotifyUser.notifyError(fragmentActivity, getString(R.string.error_second_factor_key_invalidated), this, ID_KEY_INVALIDATED);
			}
			enableButtons();
		} 
		catch (Exception e) 
		{
			LOGGER.error("Exception", e);
			enableButtons();
		}
	}
	
	@Override
	public void onATBiometricManagerError(ATBiometricError error, String message) 
	{
		switch (error)
		{
		case USER_CANCELED:
		case CANCELED:
		case NEGATIVE_BUTTON:
			LOGGER.debug("onATBiometricManagerError: canceled");
			break;

		case FAILED:
			LOGGER.debug("onATBiometricManagerError: failed");
			break;

		case TIMEOUT:
			LOGGER.debug("onATBiometricManagerError: timeout");
			break;

		// Only errors other than a cancellation, a failed match or a timeout show a message to the
		// user, and only outside the Oegv theme.
		default:
			LOGGER.debug("onATBiometricManagerError: (" + error + ") " + message);
			if (!ThemeUtil.isOegv(context))
			{
				NotifyUser.displayBiometricErrorOther(fragmentActivity, message);
			}
			break;
		}

		// Every error case re-enables the buttons so that signing can be tried again.
		enableButtons();
	}

	@Override
	public void onATBiometricManagerSucceeded(Signature sig)
	{
		finishSignature(sig);
	}
	
	private void finishSignature(Signature sig) 
	{
		try 
		{
			// `tbsb` must already hold the bytes set by `sign`; they are fed only now because the
			// key is usable only after authentication.
			sig.update(tbsb);
			String signatureBase64 = Base64.toBase64String(sig.sign());
			// The Base64 signature is sent with the request's TAN and the session id; the result
			// comes back through `submitSignatureFinished`.
			new SubmitSignatureTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, data.getTan(), signatureBase64, sessionId).execute();
		} 
		catch (Exception e) 
		{
			LOGGER.error("fingerprintSuccessful throws exception: ", e);
			fragmentActivity.handleError(1);
		}
	}
	
	/**
	 * Builds the prompt text from the request: the identification URL in quotes, then the document
	 * count, then the theme's standard description, one item per line. For example, URL X with 2
	 * documents gives "\"X\"\n2 <documents text>\n<description>", and exactly 1 document uses the
	 * singular text. Without request data, only the standard description is used.
	 */
	private void updateBiometricDialogMsg() 
	{
		if (null == biometricManager) 
		{
			return;
		}
		
		String msgDescription = "";
		if (null == data) 
		{
			if (ThemeUtil.isOegv(context)) 
			{
				msgDescription = getString(R.string.oegv_biometric_sign_dialog_description);
			} 
			else 
			{
				msgDescription = getString(R.string.biometric_sign_dialog_description);
			}
		} 
		else 
		{
			String quotationmark = "\"";
			msgDescription = quotationmark + data.getIdentificationURL() + quotationmark + "\n";
			if (1 == data.getNumDocs().intValue()) 
			{
				msgDescription = msgDescription + "1 " + getString(R.string.one_tan_document) + "\n";
			} 
			else 
			{
				msgDescription = msgDescription + data.getNumDocs() + " " + getString(R.string.one_tan_documents) + "\n";
			}
			if (ThemeUtil.isOegv(context)) 
			{
				msgDescription = msgDescription + getString(R.string.oegv_biometric_sign_dialog_description);
			} 
			else 
			{
				msgDescription = msgDescription + getString(R.string.biometric_sign_dialog_description);
			}
		}
		biometricManager.setDescription(msgDescription);
	}

	@Override
	public void confirm(int id)
	{
		// Acknowledging the success notice returns to requesting a TAN, while acknowledging the
		// invalidated-key notice ends in a failure.
		if (ID_SIGN_FINISHED_DLG == id)
		{
			FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
		}
		else if (ID_KEY_INVALIDATED == id) 
		{
			fragmentActivity.handleError(Status.FAILURE);
		}
	}

	@Override
	public void submitSignatureFinished(Status status)
	{
		// A null status returns early, so the buttons stay disabled.
		if (null == status)
		{
			LOGGER.error("submitSignatureFinished status is null");
			fragmentActivity.handleError(1, false);
			return;
		}

		LOGGER.debug("submitSignatureFinished with status "+status);

		// After a network error, the code still checks the branches below; a status that is
		// neither OK nor FAILURE only re-enables the buttons.
		if (status == Status.NETWORK_ERROR)
		{
			fragmentActivity.handleError(3);
		}

		// In both password-reset flows, success moves to that flow's next screen and failure shows
		// the reset error dialog, not the signature notices.
		if (NextStep.pwdResetStart == m_NextStep)
		{
			if (status == Status.OK)
			{
				fragmentActivity.successfulSignature();
				FragmentUtil.replaceFragment(fragmentActivity, ResetPwdPostFinishSig.class);
			}
			else if (status == Status.FAILURE)
			{
				showErrorDlgPwdReset();
			}
		}
		else if (NextStep.pwdResetChange == m_NextStep)
		{
			if (status == Status.OK)
			{
				fragmentActivity.successfulSignature();
				FragmentUtil.replaceFragment(fragmentActivity, ResetPwdChangePwd.class);
			}
			else if (status == Status.FAILURE)
			{
				showErrorDlgPwdReset();
			}
		}
		else if (status == Status.OK)
		{
			// The success notice gets this fragment and `ID_SIGN_FINISHED_DLG`, so acknowledging
			// it leads through `confirm` back to `RequestTanFragment`.
			fragmentActivity.successfulSignature();
			NotificationUtil.notify(fragmentActivity, getString(R.string.message_signature_ok_head),
					getString(R.string.message_signature_ok_body), this, ID_SIGN_FINISHED_DLG);
		}
		else if (status == Status.FAILURE)
		{
			NotificationUtil.notify(fragmentActivity, getString(R.string.message_signature_failed_head),
					getString(R.string.message_signature_failed_body));
			FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
		}
		enableButtons();
	}


	/**
	 * Builds a dialog that cannot be dismissed by tapping outside it. Its positive button hands a
	 * generic error to the activity, and its cancel button only closes it.
	 */
	private void showErrorDlgPwdReset()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(context,
				ThemeUtil.getDialogResId(context));
		adb.setCancelable(false);
		adb.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_3));
		adb.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_3));
		adb.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_3, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				fragmentActivity.handleError(1);
			}
		});
		adb.setNegativeButton(R.string.button_cancel, null);

		try
		{
			// Any exception from showing the dialog is caught, so `submitSignatureFinished` still
			// goes on to re-enable the buttons.
			adb.show();
		}
		catch (Exception e)
		{
			// failure to show the dialog is ignored
		}
	}

}
