/*
 * Queries the server for the current password reset state as soon as the waiting screen is built,
 * then replaces itself with the matching reset screen. onCreateView starts PwdResetGetStatusTask
 * with the activity's binding cert value. pwdResetStatus receives the result and copies the
 * session, electronic delivery flag, reset code date and first factor id into PwdResetActivity. It
 * then picks the next fragment, which reads those activity values, as the OTP entry screen does.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.task.PwdResetGetStatusCallback;
import at.lanrotia.mobsig.library.task.PwdResetGetStatusTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResetPwdGetStatus extends DefaultFragment implements PwdResetGetStatusCallback
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdGetStatus.class);

	private View rootView;

	public ResetPwdGetStatus()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");
		this.title = this.getString(R.string.oegv_pwd_reset_title);

		rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

		fragmentActivity.disableBackIcon();

		TextView t = rootView.findViewById(R.id.waiting_text);
		if( t != null)
			t.setText(R.string.oegv_pwd_reset_getstatus);

		// The binding cert value from the activity is sent with the request and later decides the
		// branch taken for status 0.
		int bindingCert = ((PwdResetActivity) fragmentActivity).getBindingCert();
		PwdResetGetStatusTask task = new PwdResetGetStatusTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, bindingCert);
		task.execute();

		return rootView;
	}

	@Override
	public void pwdResetStatus(PwdResetStatusResponse pwdResetStatusResponse)
	{
		if (!pwdResetStatusResponse.wasSuccessful())
		{
		    Integer errorCode = pwdResetStatusResponse.getErrorCode();

			LOGGER.error("PwdResetGetStatusTask request failed " + pwdResetStatusResponse.getStatus() + "/" + errorCode.toString());

			// Error code 113 maps to activity error 19 and 114 to error 20, neither with a dialog;
			// any other failure shows a non-cancelable dialog whose button reports error 1.
			if( 113 == errorCode.intValue())
			{
				fragmentActivity.handleError(19, false);
			}
			else if( 114 == errorCode.intValue() )
			{
				fragmentActivity.handleError(20, false);
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
				builder.setCancelable(false);
				builder.setTitle(this.getString(R.string.lanrotia_pwd_reset_dlg_title_2));
				builder.setMessage(this.getString(R.string.lanrotia_pwd_reset_dlg_msg_2));
				builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_2, new DialogInterface.OnClickListener()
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
			return;
		}

		int pwdResetStatus = pwdResetStatusResponse.getPwdResetStatus();
		String lockedUntil = pwdResetStatusResponse.getLockedUntil();
		int electronicDelivery = pwdResetStatusResponse.getElectronicDelivery();
		// These values are stored before routing in every successful case, including the locked
		// and unknown status branches.
		PwdResetActivity activity = (PwdResetActivity) fragmentActivity;
		activity.setSession(pwdResetStatusResponse.getSession());
		activity.setElectronicDelivery(electronicDelivery);
		activity.setResetCodeDT(pwdResetStatusResponse.getResetCodeDT());
		activity.setFirstFactorId(pwdResetStatusResponse.getFirstFactorId());

		LOGGER.info("status=" + String.valueOf(pwdResetStatus));

		// A non-empty lockedUntil takes precedence over the status value, and the string is handed
		// to ResetPwdLocked unchanged.
		if( lockedUntil != null && !lockedUntil.isEmpty()) // Sperre
		{
            ResetPwdLocked f = new ResetPwdLocked();
            f.SetLocked(lockedUntil);

            FragmentUtil.replaceFragment(fragmentActivity,f);
		}
		else if (pwdResetStatus == 0)
		{
		    // For status 0 with binding cert 0, electronic delivery is forced to 0 and the start
		    // screen follows; otherwise an electronic delivery value of 1 goes to the start screen
		    // and any other value, for example 0, goes to the choice screen.
		    if( activity.getBindingCert() == 0 )
            {
                activity.setElectronicDelivery( 0 );
                FragmentUtil.replaceFragment(fragmentActivity, ResetPwdStart.class);
            }
            else
            {
                if( 1 == electronicDelivery)
                {
                    FragmentUtil.replaceFragment(fragmentActivity, ResetPwdStart.class);
                }
                else
                {
                    FragmentUtil.replaceFragment(fragmentActivity, ResetPwdChooseElectronicDelivery.class);
                }
            }
		}
		else if ( 10 == pwdResetStatus )
		{
            // Status 10 means a code is awaited, so the OTP entry screen follows.
            FragmentUtil.replaceFragment(fragmentActivity, ResetPwdEnterOtp.class);
		}
		else
		{
			LOGGER.error("unknown status=" + String.valueOf(pwdResetStatus));

			// Any status other than 0 or 10, for example 5, without a lock is reported as error 1.
			fragmentActivity.handleError(1, 1, false);
		}
	}
}
