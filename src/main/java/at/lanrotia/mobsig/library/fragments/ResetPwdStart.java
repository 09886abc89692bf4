/*
 * Starts a password reset. The screen explains the chosen delivery mode, and its button runs two
 * requests before handing over to fingerprint signing. PwdResetStartTask is sent with the
 * activity's session and reports to pwdResetStartEvt; on success GetTanTask fetches TAN data and
 * reports to receivedTanResponse. A response with exactly one TAN entry opens
 * SignFingerprintFragment. Other outcomes show an error dialog and re-enable the button so the
 * user can retry, except a deleted key, which goes to the activity as code 13 without a dialog.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.task.PwdResetStartCallback;
import at.lanrotia.mobsig.library.task.PwdResetStartTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************/
/*!
  ResetPwdStart Klasse
*/
/*****************************************************************************/
public final class ResetPwdStart extends DefaultFragment implements PwdResetStartCallback, GetTanTaskListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdStart.class);
    private View rootView;
    /**
     * Kept as fields because the task callbacks toggle them after onCreateView has returned.
     */
    private Button buttonNext = null;
    private ProgressBar progressBar = null;

    public ResetPwdStart()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");

        title = getLifecycleActivity().getString(R.string.oegv_pwd_reset_title);
        
        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_start, container, false);

        TextView txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt);
        if(null != txtView)
        {
	        // The text and the title below each pick the ed or post string from the activity's
	        // electronic-delivery flag. The warning in txt9 is set in both modes.
	        if(((PwdResetActivity)fragmentActivity).getElectronicDelivery())
	        {
		    	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_text)));
	        }
	        else
	        {
		    	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_text)));
	        }
        }
        
        txtView = (TextView) rootView.findViewById(R.id.pwd_reset_start_title);
        if(null != txtView)
        {
	        if(((PwdResetActivity)fragmentActivity).getElectronicDelivery())
	        {
	        	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_title)));
	        }
	        else
	        {
		    	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_title)));
	        }
        }
        
        txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt9);
        if(null != txtView)
        {
	        txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt3_warn)));
        }
        
        // initialize progressBar
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar4);
        if(null != progressBar)
        {
        	// The bar spins without a value and stays hidden until a request is running.
        	progressBar.setIndeterminate(true);
        	progressBar.setVisibility(View.GONE);
        }

        buttonNext = (Button) rootView.findViewById(R.id.pwd_reset_start);
        if(null != buttonNext)
        {
        	buttonNext.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View view)
        		{
        			next();
        		}
        	});
        }
        
        return rootView;
    }

    /**
     * disableButtons and enableButtons work as a pair. next calls the first, and each failure path
     * in the callbacks calls the second after its dialog. Success paths leave the button disabled
     * because the flow moves on.
     */
    private void disableButtons()
    {
        if(null != progressBar)
        {
        	progressBar.setVisibility(View.VISIBLE);
        }
        ViewUtils.disable(buttonNext);
    }

    private void enableButtons()
    {
        if(null != progressBar)
        {
        	progressBar.setVisibility(View.GONE);
        }
    	ViewUtils.enable(buttonNext);
    }

    public void next()
    {
    	disableButtons();

    	String session = ((PwdResetActivity)fragmentActivity).getSession();
    	// The task reports back through pwdResetStartEvt on this fragment.
    	new PwdResetStartTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, session).execute();
    }

	@Override
	public void pwdResetStartEvt(PwdResetStartResponse result)
	{
		if(result.wasSuccessful())
		{
			// The button stays disabled while the TAN request runs. Its result arrives in
			// receivedTanResponse.
			new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this).execute();
		}
		else
		{
			LOGGER.error("pwd reset start failed");
    		showErrorDlg();
    		// Runs after show(), so the button is enabled again behind the non-cancelable dialog.
    		enableButtons();
		}
	}

	/**
	 * Error dialog for every failure on this screen. Back and taps outside do not dismiss it, and
	 * its only button passes code 1 to handleError. Exceptions from show() are caught and dropped.
	 */
	private void showErrorDlg()
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));

    	builder.setCancelable(false);

    	builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_1));
    	builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_1));

    	builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_1, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface arg0, int arg1)
    		{
    			fragmentActivity.handleError(1);
    		}
    	});

		try
		{
	    	builder.show();
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public void receivedTanResponse(TANResponse response)
	{
        // With an ok status there are three cases. A null or empty list is an error, exactly one
        // entry opens fingerprint signing, and two or more entries also end in the error dialog.
        // For example, a list of 3 entries logs the failure, shows the dialog and re-enables the
        // button.
        if(response.isStatusOk())
        {
            List<TANData> tanDataList = response.getTanData();

            if ((null == tanDataList) || (tanDataList.size() <= 0))
            {
            	LOGGER.error("tan response failed");
        		showErrorDlg();
        		enableButtons();
            }
    		else if (tanDataList.size() == 1)
    		{
    			//Wenn nur ein TAN Element antwortet wird direkt die TAN Eingabe angezeigt
    			//davon ausgehend, dass es sich um "Fingerprint Autorisierung" handelt...
    			TANData tanData = tanDataList.get(0);

                SignFingerprintFragment signFragment = new SignFingerprintFragment();
                // The next step, session id and TAN entry are set before the fragment is shown, so
                // they are in place when it starts.
                signFragment.setNextStep(NextStep.pwdResetStart);
                signFragment.init(response.sessionId, tanData);
                
                FragmentUtil.replaceFragment(fragmentActivity, signFragment);
            }
            else
            {
            	LOGGER.error("no tan data");
        		showErrorDlg();
        		enableButtons();
            }
        }
        else
        {
            //Fehler behandeln...
            if (response.getStatus() == TANResponseStatus.KEY_DELETED)
            {
                //Es soll keine Fehlerdialog angezeigt werden.
            	fragmentActivity.handleError(13);
            	// Returning here skips the dialog and leaves the button disabled.
            	return;
            }

        	// Any other non-ok status ends the same way as a failed start request.
        	LOGGER.error("tan response failed");
    		showErrorDlg();
    		enableButtons();
        }
	}

	@Override
	public boolean handleCancel()
	{
        // The confirmation dialog comes from the shared OegvDialogs helper. True is returned right
        // after it is shown, before the user answers.
        OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity).show();
        return true;
    }
}
