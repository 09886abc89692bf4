/*
 * Takes the one-time code for a password reset, either typed by the user or already held by
 * PwdResetActivity, and sends it to the server; if the server accepts it, the fragment requests
 * TAN data to continue. onCreateView fills the instruction texts according to the activity's
 * electronic delivery flag and wires the next button. If the activity already holds a code,
 * onCreateView also offers a dialog that submits it. nextWithOtp validates the code, shows
 * progress, remembers the code in sentOtp and starts PwdResetEnterOtpTask. Its callback
 * pwdResetOtpEntered either resets the input or stores sentOtp on the activity and starts
 * GetTanTask. receivedTanResponse then moves to fingerprint signing or reports an error.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.task.PwdResetEnterOtpTask;
import at.lanrotia.mobsig.library.task.PwdResetEnterOtpTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdEnterOtp extends DefaultFragment implements PwdResetEnterOtpTaskCallback, GetTanTaskListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdEnterOtp.class);

	private View rootView;

	private Button buttonNext = null;
	private ProgressBar progressBar = null;

	/**
	 * Set in nextWithOtp just before the request starts and read only by pwdResetOtpEntered on
	 * success, so a later edit of the field does not change what is stored.
	 */
	private String sentOtp = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");
		this.title = this.getString(R.string.oegv_pwd_reset_title);

		rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_enter_otp, container, false);

		fragmentActivity.disableBackIcon();

		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar4);
		// The bar is indeterminate because no progress amount is known, and it stays hidden until
		// disableButtons shows it during a request.
		if( progressBar != null)
		{
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.GONE);
		}

		// With electronic delivery three texts are shown; the ##date## placeholder takes the
		// activity's reset code date, and Objects.toString turns a null date into an empty string
		// rather than "null".
		if (((PwdResetActivity) fragmentActivity).getElectronicDelivery())
		{
			TextView t = rootView.findViewById(R.id.pwd_reset_txt8);
			if (t != null)
			{
				t.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_1).replace("##date##", Objects.toString(((PwdResetActivity) fragmentActivity).getResetCodeDT(), ""))));
			}

			t = rootView.findViewById(R.id.pwd_reset_txt9);
			if (t != null)
			{
				t.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_2)));
			}

			t = rootView.findViewById(R.id.pwd_reset_txt10);
			if (t != null)
			{
				t.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_3)));
				// Tapping this text opens the support page through an ACTION_VIEW intent, which is
				// normally handled by a browser.
				t.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support")));
					}
				});
			}
		} else {
			// Without electronic delivery only two texts are used: the support link moves up to
			// the second text and the third is cleared.
			TextView t = rootView.findViewById(R.id.pwd_reset_txt8);
			if (t != null)
			{
				t.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_post_1).replace("##date##", Objects.toString(((PwdResetActivity) fragmentActivity).getResetCodeDT(), ""))));
			}

			t = rootView.findViewById(R.id.pwd_reset_txt9);
			if (t != null)
			{
				t.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_3)));
				t.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support")));
					}
				});
			}

			t = rootView.findViewById(R.id.pwd_reset_txt10);
			if (t != null) t.setText("");
		}

		EditText edit = rootView.findViewById(R.id.pwd_reset_otp);
		if( edit != null)
			edit.requestFocus();

		buttonNext = rootView.findViewById(R.id.pwd_reset_start);
		if( buttonNext != null)
		{
			buttonNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
			});
		}

		// A code already held by the activity is put into the field, and a non-cancelable dialog
		// offers to submit it.
		String otp = ((PwdResetActivity) fragmentActivity).getOTP();
		if( otp != null && !otp.isEmpty())
		{
			if( edit != null)
				edit.setText(otp);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
			builder.setCancelable(false);
			builder.setTitle(this.getString(R.string.lanrotia_pwd_reset_dlg_title_5));
			builder.setMessage(this.getString(R.string.lanrotia_pwd_reset_dlg_msg_5));
			builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_5, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The code is read from the activity again when the button is clicked, so the
					// value current at click time is sent, not the one checked above.
					String otp = ((PwdResetActivity) fragmentActivity).getOTP();
					nextWithOtp(otp);
				}
			});

			// Any exception from show is swallowed; the dialog then does not appear, and the user
			// can still press next manually.
			try
			{
				builder.show();
			}
			catch (Exception e)
			{
			}
		}

		return rootView;
	}

    /**
     * Pairs with enableButtons: nextWithOtp calls it before each request, and the failure paths of
     * the callbacks undo it.
     */
    private void disableButtons()
    {
        if( progressBar != null )
            progressBar.setVisibility(View.VISIBLE);

        ViewUtils.disable(buttonNext);
    }

    private void enableButtons()
    {
        if( progressBar != null )
            progressBar.setVisibility(View.GONE);

        ViewUtils.enable(buttonNext);
    }

	private void next()
    {
       // A missing field yields "", which nextWithOtp rejects through its error dialog.
       EditText edit = rootView.findViewById(R.id.pwd_reset_otp);
       String otp = (edit != null) ? edit.getText().toString() : "";

	   this.nextWithOtp(otp);
    }

	private void nextWithOtp(String otp)
	{
		// Codes that are null, empty or shorter than 6 characters are rejected; for example
		// "12345" gets the dialog, while "123456" or any longer code is sent.
		if( otp == null || otp.isEmpty() || otp.length() < 6 )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
			builder.setCancelable(false);
			builder.setTitle(this.getString(R.string.lanrotia_pwd_reset_dlg_title_6));
			builder.setMessage(this.getString(R.string.lanrotia_pwd_reset_dlg_msg_6));
			builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_6, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					EditText edit = rootView.findViewById(R.id.pwd_reset_otp);
					if( edit != null)
						edit.setText("");
				}
			});

			try
			{
				builder.show();
			}
			catch (Exception e)
			{
			}

			// Returning before disableButtons keeps the next button usable so the user can type
			// again.
			return;
		}

		this.disableButtons();

		String session = ((PwdResetActivity) fragmentActivity).getSession();
		sentOtp = otp;

		// The result arrives in pwdResetOtpEntered through this fragment, which is passed as the
		// callback together with the activity's session.
		PwdResetEnterOtpTask task = new PwdResetEnterOtpTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, session, otp);
		task.execute();
	}

	@Override
	public void pwdResetOtpEntered(PwdResetEnterOtpResponse pwdResetEnterOtpResponse)
	{
		PwdResetActivity activity = (PwdResetActivity) fragmentActivity;

       	EditText edit = rootView.findViewById(R.id.pwd_reset_otp);

		if (!pwdResetEnterOtpResponse.wasSuccessful())
		{
			// On rejection the activity's stored code is dropped and the field is cleared, so the
			// user has to enter a new code.
			activity.setOTP(null);

			if( edit != null)
				edit.setText("");

			AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
			builder.setCancelable(false);
			builder.setTitle(this.getString(R.string.lanrotia_pwd_reset_dlg_title_7));

			String msg = pwdResetEnterOtpResponse.getErrorMessage();
			// A non-empty error message from the server is shown as is; otherwise the generic
			// message is used.
			if( msg != null && !msg.isEmpty())
			{
				builder.setMessage(pwdResetEnterOtpResponse.getErrorMessage());
			}
			else
			{
				builder.setMessage(this.getString(R.string.lanrotia_pwd_reset_dlg_msg_7));
			}

			builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_7, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					EditText edit = rootView.findViewById(R.id.pwd_reset_otp);
					if( edit != null)
						edit.setText("");
				}
			});

			try
			{
				builder.show();
			}
			catch (Exception ignored)
			{
			}

			// Re-enabled after the dialog is requested so the user can retry with another code.
			this.enableButtons();
			return;
		}

		// The OTP stored here is the value passed to nextWithOtp, the one the server checked. The
		// buttons stay disabled during the TAN request.
		activity.setOTP(sentOtp);

		// The answer comes back in receivedTanResponse.
		GetTanTask task = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
		task.execute();
	}

	/**
	 * Used for TAN failures; its only button hands error code 1 to the activity.
	 */
	private void showErrorDlg()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
		builder.setCancelable(false);
		builder.setTitle(this.getString(R.string.lanrotia_pwd_reset_dlg_title_1));
		builder.setMessage(this.getString(R.string.lanrotia_pwd_reset_dlg_msg_1));
		builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				fragmentActivity.handleError(1);
			}
		});

		try
		{
			builder.show();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void receivedTanResponse(TANResponse tanResponse)
	{
		if( tanResponse.isStatusOk() )
		{
			List<TANData> tanDataList = tanResponse.getTanData();
			if( tanDataList != null && tanDataList.size() > 0 )
			{
				// Exactly one TAN entry leads to SignFingerprintFragment, continuing at
				// pwdResetChange with the session id from the TAN response; two or more show the
				// error dialog and return without enabling the button.
				if( tanDataList.size() == 1 )
				{
					TANData tan = tanDataList.get( 0 );

					SignFingerprintFragment f = new SignFingerprintFragment();
					f.setNextStep(NextStep.pwdResetChange);
					f.init(tanResponse.sessionId, tan);

					FragmentUtil.replaceFragment(fragmentActivity,f);
					return;
				}
				else
				{
					LOGGER.error("no tan data");
					showErrorDlg();
					return;
				}
			}
		}
		else if (tanResponse.getStatus() == TANResponseStatus.KEY_DELETED)
		{
			fragmentActivity.handleError(13);
			return;
		}

		// Reached when the status is ok but the TAN list is null or empty, or when the status is
		// neither ok nor KEY_DELETED.
		LOGGER.error("tan response failed");

		showErrorDlg();
		this.enableButtons();
	}

	@Override
	public boolean handleCancel()
	{
		// The cancel dialog is shown every time, and true is returned in all cases.
		OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity).show();

		return true;
	}
}
