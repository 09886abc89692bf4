/*
 * Shows a waiting screen while polling the server about a pending SL2 session, then sends the user
 * to the next screen according to the command the server returns. onCreateView starts the first
 * SL2PollingTask with PollingId. pollingFinished either starts another poll while the server
 * reports waiting, or, once it reports finished, starts an SL2GetCommandTask with SessionId.
 * commandReceived reads the command type and opens the signing view, completes the signature
 * through SLCommand, or hands off to handleGenericCommand, which picks an eID screen from a
 * numeric sub-type. PollingId and SessionId must be set by the creator before the view is built,
 * and every failure ends in the activity's handleError.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.SL2GetCommandTask;
import at.lanrotia.mobsig.library.task.SL2GetCommandTaskListener;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingFragment extends DefaultFragment implements SL2PollingTaskListener, SL2GetCommandTaskListener{

    private final static Logger LOGGER = LoggerFactory.getLogger(SL2PollingFragment.class);

    private View rootView = null;
    /**
     * Set by the creator before the view is built; every polling task in the chain is created with
     * this value.
     */
    public String PollingId = null;
    /**
     * Used to fetch the command once polling finishes, and copied onto whichever follow-up
     * fragment is opened.
     */
    public String SessionId = null;
    /**
     * Optional text for the waiting label; when it is left null the default loading text is shown
     * instead.
     */
    public String msg = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.waiting_head);
        rootView = null;

        // The theme picks the layout, and only the Oegv branch hides the back icon while waiting.
        if(ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }


        // The label is looked up by id and may be missing from the inflated layout, hence the null
        // check.
        TextView waitingText = (TextView) rootView.findViewById(R.id.waiting_text);
        if (waitingText != null) {
            if (msg == null)
                waitingText.setText(R.string.waiting_loading_data);
            else
                waitingText.setText(msg);
        }

        // A new polling task is started on every call to onCreateView, not just the first one.
        SL2PollingTask pt = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
        pt.execute();

        return rootView;
    }

    @Override
    public void pollingFinished(SL2PollingResponse resp) {
        LOGGER.debug("pollingFinished");
        if (!resp.wasSuccessful()) {
            LOGGER.error("pollingFinished erroneous");
            fragmentActivity.handleError(resp.getStatus(), true);
            return;
        }
        
        // This code adds no delay between rounds. Polling repeats until the server reports
        // something other than waiting.
        if (resp.isWaiting()) {
        	// poll again
        	SL2PollingTask pt = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
        	pt.execute();
        }
        else if (resp.isFinished())
        {
        	// fetch the command
        	SL2GetCommandTask ct = new SL2GetCommandTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId);
        	ct.execute();
        }
        else {
        	// A successful response that is neither waiting nor finished is treated like a failed
        	// one.
        	LOGGER.error("pollingFinished erroneous");
            fragmentActivity.handleError(resp.getStatus(), true);
            return;
        }
    }
    
    @Override
    public void commandReceived(SL2CommandResponse resp) {
        LOGGER.debug("commandReceived");
        if (resp.wasSuccessful())
        {
        	// command received, check datatype
        	final String command = resp.getCommand();
        	// The whole command XML is kept in `command` and handed on unchanged; only the type
        	// number is taken out of it here.
        	final int commandType = XMLUtil.parseCommandType(command);
        	
        	switch (commandType) {
        	case 23: // signature data
        		{
        			// The signing view gets the raw command and parses the TAN data from it
        			// itself.
        			final SL2SignViewFragment sf = new SL2SignViewFragment();
        			sf.SessionId = SessionId;
        			sf.setCommand(command);
        			FragmentUtil.replaceFragment(fragmentActivity, sf);
        			break;
        		}
        	case 24: // final response
        		{
        			// No new fragment is opened here; completing the flow is left to SLCommand
        			// with the raw command.
        			SLCommand.finishSL2Signature(fragmentActivity, command);
        			break;
        		}
        	case 13: // generic command
        		{
        			handleGenericCommand(command);
        			break;
        		}
        	default:
        		LOGGER.error("Unknown command type received " + commandType);
                fragmentActivity.handleError(resp.getStatus(), true);
        	}
        	
        	
        }
        else
        {
            LOGGER.error("commandReceived erroneous");
            fragmentActivity.handleError(resp.getStatus(), true);
        }
    }
    
    /**
     * Chooses a screen from the command's GenericCommandType value: 6 and 11 open the two upgrade
     * confirmation screens, 13 opens a migration screen, and any other value goes to
     * handleError(1).
     */
    private void handleGenericCommand(String command) {
    	// handle generic command here
    	int genericCommandType = -1;
        // Only NumberFormatException is caught. Integer.parseInt throws it for text such as "abc"
        // and also for null, so in both cases the type stays -1 and ends in the final error
        // branch.
        try {
        	final String genericCommandTypeStr = XMLUtil.parseFirstValue(command, "GenericCommandType");
        	genericCommandType = Integer.parseInt(genericCommandTypeStr);
        } catch (NumberFormatException e) {
        	LOGGER.error("genericCommandType not parsable");
        }
        
        if (genericCommandType == 6)
        {
        	final EIDUpgradeConfirmationFragment euf = new EIDUpgradeConfirmationFragment();
        	euf.SessionId = SessionId;
        	euf.setCommand(command);
        	FragmentUtil.replaceFragment(fragmentActivity, euf);
        }
        else if (genericCommandType == 11)
        {
    		final EIDUpgradeConfirmationFragmentNew euf = new EIDUpgradeConfirmationFragmentNew();
    		euf.SessionId = SessionId;
    		euf.setCommand(command);
    		FragmentUtil.replaceFragment(fragmentActivity, euf);
        }
        else if (genericCommandType == 13)
        {
        	// Only an exact, case-sensitive "yes" selects the step-2 screen. For example, "Yes" or
        	// "no" open EIDFullMigrationFragment.
        	final String isEidBasicStr = XMLUtil.parseValue(command, "IsEidBasic", 0);
	        final boolean eidBasic = isEidBasicStr.equals("yes");
        	if (eidBasic)
	        {
	        	final EIDFullMigrationFragmentStep2 efms2 = new EIDFullMigrationFragmentStep2();
	    		efms2.SessionId = SessionId;
	    		efms2.setCommand(command);
	    		FragmentUtil.replaceFragment(fragmentActivity, efms2);
	        }
	        else
	        {
	        	final EIDFullMigrationFragment efm = new EIDFullMigrationFragment();
	    		efm.SessionId = SessionId;
	    		efm.setCommand(command);
	    		FragmentUtil.replaceFragment(fragmentActivity, efm);
	        }        	
        }
        else
        {
        	// Reached for any other value, including the -1 left behind by a failed parse.
        	fragmentActivity.handleError(1, true);
        }
    }
}
