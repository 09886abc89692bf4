/*
 * Builds an E-ID confirmation screen from an XML command string, which must be set before the view
 * is created. `XMLUtil` supplies the title, question, button labels, up to three checkbox texts
 * and the `SessionId` used for submission. Checkboxes without text are hidden, and only visible
 * ones contribute answers. Yes and No each start a `SubmitEidConfirmationTask`, and its result
 * comes back through `pollingIdReceived`. On success that method hands the polling id and session
 * to `SL2PollingFragment`. Otherwise it reports a network error, shows a server message, or passes
 * the status to `handleError`.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidConfirmationTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDUpgradeConfirmationFragment extends DefaultFragment implements SL2PollingIdListener
{


    private static final Logger LOGGER = LoggerFactory.getLogger(EIDUpgradeConfirmationFragment.class);

    //These are set from outside
    public String PollingId = null;
    /**
     * Overwritten from the command's `SessionId` element in `onCreateView`, then used by both
     * submit calls and forwarded to `SL2PollingFragment`.
     */
    public String SessionId = null;
    /**
     * When this is null, `onCreateView` fills no texts and attaches no click listeners, so the
     * layout's buttons do nothing.
     */
    public String command = null;


    /**
     * Kept as fields because `okButtonPressed` reads their visibility and state after the view is
     * built; they stay null until a command-driven `onCreateView`.
     */
    private CheckBox c1=null;
    private CheckBox c2 =null;
    private CheckBox c3 =null;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.e_id_registrierung);

        View view = null;

        if(ThemeUtil.isOegv(context))
        {
            view = inflater.inflate(R.layout.fragment_oegv_eid_upgrade_confirmation, container, false);
            fragmentActivity.disableBackIcon();
        }
        else
        {
            view = inflater.inflate(R.layout.fragment_lanrotia_eid_upgrade_confirmation, container, false);
        }


        if(command!=null)
        {
            String title = XMLUtil.parseFirstValue(command, "Title");
            String question = XMLUtil.parseFirstValue(command, "Question");
            String yesButton = XMLUtil.parseFirstValue(command, "YesBtn");
            String noButton = XMLUtil.parseFirstValue(command, "NoBtn");
            XMLUtil.parseFirstValue(command, "MustAcceptAllCheckboxes");
            // Indices 0 to 2 select the first three `Checkbox` entries; any further entries are
            // never displayed.
            String question1 = XMLUtil.parseValue(command, "Checkbox", 0);
            String question2 = XMLUtil.parseValue(command, "Checkbox", 1);
            String question3 = XMLUtil.parseValue(command, "Checkbox", 2);
            // Read from the command, so a value assigned to the public field beforehand is
            // replaced whenever a command is present.
            SessionId = XMLUtil.parseFirstValue(command, "SessionId");

            TextView titleView = (TextView)view.findViewById(R.id.upgrade_title);
            TextView questionView = (TextView)view.findViewById(R.id.upgrade_text);
            Button buttonYes = (Button)view.findViewById(R.id.upgrade_ok);
            Button buttonNo = (Button)view.findViewById(R.id.upgrade_deny);
            c1  = (CheckBox)view.findViewById(R.id.upgrade_question1);
            c2  = (CheckBox)view.findViewById(R.id.upgrade_question2);
            c3  = (CheckBox)view.findViewById(R.id.upgrade_question3);

            if(titleView!=null)
            {
                titleView.setText(title);
            }
            if(questionView!=null)
            {
                questionView.setText(question);
            }
            if(buttonYes!=null)
            {
                buttonYes.setText(yesButton);
            }
            if(buttonNo!=null)
            {
                buttonNo.setText(noButton);
            }


            // Visibility decides more than layout: `okButtonPressed` sends answers only for
            // visible boxes. A null or empty text therefore removes that question from the
            // submission.
            if(c1!=null)
            {
                if(question1!=null && !question1.isEmpty())
                {
                    c1.setText(question1);
                    c1.setVisibility(View.VISIBLE);
                }
                else
                {
                    c1.setVisibility(View.GONE);
                }

            }

            if(c2!=null)
            {
                if(question2!=null && !question2.isEmpty())
                {
                    c2.setText(question2);
                    c2.setVisibility(View.VISIBLE);
                }
                else
                {
                    c2.setVisibility(View.GONE);
                }

            }


            if(c3!=null)
            {
                if(question3!=null && !question3.isEmpty())
                {
                    c3.setText(question3);
                    c3.setVisibility(View.VISIBLE);
                }
                else
                {
                    c3.setVisibility(View.GONE);
                }


            }

            if(buttonYes!=null)
            {
                buttonYes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        okButtonPressed(v);
                    }
                });
            }

            if(buttonNo!=null)
            {
                buttonNo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                       denyButtonPressed(v);
                    }
                });
            }

        }

        return view;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    /**
     * Collects answers in `c1`, `c2`, `c3` order, skipping hidden boxes. Example: two `Checkbox`
     * entries with only the first ticked gives [true, false], and the hidden `c3` adds nothing.
     * Nothing here checks whether the boxes are ticked before submitting.
     */
    public void okButtonPressed(View view)
    {
        List<Boolean> questions = new ArrayList<Boolean>();
        if(c1!=null && c1.getVisibility() == View.VISIBLE)
        {
            questions.add(c1.isChecked());
        }
        if(c2!=null && c2.getVisibility() == View.VISIBLE)
        {
            questions.add(c2.isChecked());
        }
        if(c3!=null && c3.getVisibility() == View.VISIBLE)
        {
            questions.add(c3.isChecked());
        }


        //async call
        final SubmitEidConfirmationTask task = new SubmitEidConfirmationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, true, questions);
        task.execute();
    }

    public void denyButtonPressed(View view)
    {

        //async call
        final SubmitEidConfirmationTask task = new SubmitEidConfirmationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, false, null);
        task.execute();

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Async task listeners
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void pollingIdReceived(SL2IdResponse response)
    {
        LOGGER.debug("pollingIdReceived");

        if(response.wasSuccessful())
        {
            SL2PollingFragment fragment = new SL2PollingFragment();
            fragment.PollingId = response.getPollingId();
            fragment.SessionId = SessionId;
            FragmentUtil.replaceFragment(fragmentActivity, fragment);
        }
        else
        {
            if(response.getStatus()==Status.NETWORK_ERROR)
            {
                // Network failures go to `handleError(3, true)` regardless of any message text.
                fragmentActivity.handleError(3, true);
            }
            else
            {
                // A non-empty server message is only shown to the user, with no `handleError`
                // call. A missing or empty message falls back to `handleError` with the response
                // status.
                if(response.getErrorMessage()!=null && !response.getErrorMessage().isEmpty())
                {
                    //server is telling us something - so show it
                    NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
                }
                else
                {
                    LOGGER.error("pollingIdReceived erroneous");
                    fragmentActivity.handleError(response.getStatus(), true);
                }

            }
        }
    }


}
