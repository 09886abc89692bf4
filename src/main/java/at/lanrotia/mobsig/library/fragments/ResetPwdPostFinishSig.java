/*
 * Shows a waiting screen during a password reset and runs two server requests in sequence, using
 * the session kept by PwdResetActivity. The finish-signature task reports to finishSig. On success
 * that method starts the post TAN task, which reports to postTanSent. On success there, the flow
 * moves to ResetPwdPostTanSent with the returned tracking link. A failure at either step is logged
 * and shows a non-cancelable error dialog whose button passes code 1 to the activity's
 * handleError, while handleCancel asks for confirmation and passes code 5 when the user agrees.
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
import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.task.PwdResetPostFinishSigTask;
import at.lanrotia.mobsig.library.task.PwdResetPostFinishSigTaskCallback;
import at.lanrotia.mobsig.library.task.PwdResetSendPostTanTask;
import at.lanrotia.mobsig.library.task.PwdResetSendPostTanTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************/
/*!
  ResetPwdPostFinishSig Klasse
*/
/*****************************************************************************/
public class ResetPwdPostFinishSig extends DefaultFragment implements PwdResetPostFinishSigTaskCallback, PwdResetSendPostTanTaskCallback
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdGetStatus.class);
    private View rootView;
    /**
     * Becomes true once this instance has launched the finish-signature task. Nothing in this
     * class sets it back to false.
     */
    private boolean started = false;

    public ResetPwdPostFinishSig()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");

        rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

        fragmentActivity.disableBackIcon();

        TextView txtView = (TextView) rootView.findViewById(R.id.waiting_text);
        if(null != txtView)
        {
        	txtView.setText(R.string.oegv_pwd_reset_send_letter);
        }

    	String session = ((PwdResetActivity)fragmentActivity).getSession();
    	// The finish-signature request starts only once, so a recreated view does not send it
    	// again; its result arrives in finishSig, which starts the post TAN request only on success.
    	if (!started && savedInstanceState == null)
    	{
    		started = true;
    		new PwdResetPostFinishSigTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, session).execute();
    	}

    	fragmentActivity.setTitle(R.string.oegv_pwd_reset_title);
        return rootView;
    }

	@Override
	public void finishSig(PwdResetPostFinishSigResponse result)
	{
		// On success the session and the electronic-delivery flag are read from the activity at
		// this point and handed to the post TAN task. This fragment is its callback, so the result
		// arrives in postTanSent.
		if(result.wasSuccessful())
		{
	    	String session = ((PwdResetActivity)fragmentActivity).getSession();
	    	boolean bEd = ((PwdResetActivity)fragmentActivity).getElectronicDelivery();
			new PwdResetSendPostTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, session, bEd).execute();
		}
		else
		{
			LOGGER.error("PwdResetPostFinishSigTask failed");
    		showErrorDlg();
		}
	}

	@Override
	public void postTanSent(PwdResetSendPostTanResponse result)
	{
		if(result.wasSuccessful())
		{
			// The tracking link is set before the new fragment is shown, while its view does not
			// exist yet. It is only stored there and is inserted into the text when that fragment
			// builds its view.
			ResetPwdPostTanSent postTanSentFragment = new ResetPwdPostTanSent();
			postTanSentFragment.setTrackingLink(result.getTrackingLink());
		    FragmentUtil.replaceFragment(fragmentActivity, postTanSentFragment);
		}
		else
		{
			LOGGER.error("PwdResetSendPostTanTask failed");
    		showErrorDlg();
		}
	}

	/**
	 * Builds the error dialog shared by both failure paths. With setCancelable(false), back and
	 * taps outside do not close it, so its button, which reports code 1, is the way on.
	 */
	private void showErrorDlg()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));

    	builder.setCancelable(false);

    	builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_4));
    	builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_4));

    	builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_4, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface arg0, int arg1)
    		{
    			fragmentActivity.handleError(1);
    		}
    	});

		// An exception thrown by show() is caught and dropped. In that case no dialog appears and
		// the screen stays on the waiting view.
		try
		{
	    	builder.show();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Asks whether to abort the reset. The positive button passes code 5 to handleError, and the
	 * negative button has no listener, so it only closes the dialog. True is returned as soon as
	 * the dialog is shown, before the user answers.
	 */
	@Override
    public boolean handleCancel()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));

    	builder.setCancelable(false);

    	builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_close));
    	builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_close));

    	builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_close, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface arg0, int arg1)
    		{
    			fragmentActivity.handleError(5);
    		}
    	});
    	builder.setNegativeButton(R.string.lanrotia_pwd_reset_dlg_btn_close_no, null);
    	
		try
		{
			builder.show();
		}
		catch(Exception e)
		{
		}
        
        return true;
    }
}
