/*
 * Shows a TAN during E-ID registration and lets the user either poll for a fresh TAN or move on to
 * the status screen. `init` supplies the `TANData` before the view is built, and `onCreateView`
 * reads the TAN from it. The next button and `eidRegRefresh` share the `buttonsDisabled` flag,
 * which makes extra presses no-ops while a request or screen change is pending. When `fromSL1` is
 * set, `GetTanTask` runs and `receivedTanResponse` chooses the next step. An empty TAN list leads
 * to `EIDGetStatusFragment`, and a non-empty list keeps this screen. Otherwise the fragment
 * switches to the status screen at once.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDRegTanFragment extends DefaultFragment implements GetTanTaskListener
{


    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegTanFragment.class);

    //set via init before the view is created
    private TANData data;
    private Button buttonNext;

    /**
     * Public switch set by the caller: true makes a refresh request a new TAN in place, false goes
     * straight to `EIDGetStatusFragment`.
     */
    public boolean fromSL1 = false;
    /**
     * Guard against repeated presses: set to true when a refresh starts, and cleared only in
     * `onCreateView` or when a response still carries TAN data.
     */
    private boolean buttonsDisabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.e_id_registrierung);
        View view= null;
        // The layout depends on the theme; only the `isOegv` variant also disables the back icon.
        if(ThemeUtil.isOegv(context))
        {
            view = inflater.inflate(R.layout.fragment_oegv_eid_reg_tan, container, false);
            fragmentActivity.disableBackIcon();
        }
        else
        {
            view = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_tan, container, false);
        }


        TextView textView = (TextView)view.findViewById(R.id.tan);
        // The `tan` view is optional, so a layout without it still works.
        if(textView!=null)
        {
            textView.setText(AccessibilityUtil.formatTan(data.getTan()));
        }

        // Reset on each view creation so that a rebuilt view starts out usable, even if an earlier
        // refresh left the flag set.
        buttonsDisabled = false;
        buttonNext = (Button)view.findViewById(R.id.buttonNext);
        if(buttonNext!=null)
        {
            buttonNext.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Checked here and again inside `eidRegRefresh`, so direct callers of
                    // `eidRegRefresh` are guarded as well.
                    if(buttonsDisabled)
                    {
                        LOGGER.warn("E-ID refresh pressed - but buttons are disabled - silently ignore button");
                    }
                    else
                    {
                        eidRegRefresh();
                    }

                }
            });
        }



        return view;
    }

    /**
     * Inits the fragment
     *
     * @param sessionId not used
     * @param data TAN data to show
     */
    public void init(String sessionId, TANData data)
    {
        this.data = data;
    }




    /**
     * Sets the guard flag before branching, so a second call is ignored while the task runs or the
     * fragment replacement is pending. Only the SL1 branch also disables the button visually.
     */
    public void eidRegRefresh()
    {
        if(buttonsDisabled)
        {
            LOGGER.warn("E-ID refresh pressed - but buttons are disabled - silently ignore button");
        }
        else
        {
            LOGGER.debug("E-ID refresh pressed - set eidRegMode");
            buttonsDisabled = true;
            if(fromSL1)
            {
                ViewUtils.disable(buttonNext);
                // The task reports back to this fragment through `receivedTanResponse`.
                GetTanTask task = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
                task.execute();
            }
            else
            {
                // The same two steps as the empty-TAN case in `receivedTanResponse`: set
                // `eidRegMode` on the activity, then replace this fragment.
                fragmentActivity.eidRegMode = true;
                FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
            }

        }
    }





    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Async task listener
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void receivedTanResponse(TANResponse tanResponse)
    {
        // Runs when `GetTanTask` completes and decides whether to stay, move on, or report an
        // error.
        if (tanResponse.isStatusOk())
        {
            // A non-empty TAN list means a TAN is still pending. Both the button and the flag are
            // re-enabled so the user can refresh again. An empty list continues to the status
            // screen.
            if (tanResponse.getTanData().size()>0)
            {
                LOGGER.info("has tandata - stay on current screen");
                ViewUtils.enable(buttonNext);
                buttonsDisabled = false;
            }
            else
            {
                fragmentActivity.eidRegMode = true;
                FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
            }

        }
        else
        {
            // Network errors map to `handleError(3)` and every other status to `handleError(1)`.
            // `buttonsDisabled` stays true on both error paths.
            if (TANResponseStatus.NETWORK_ERROR == tanResponse.getStatus())
            {
                LOGGER.error("receivedTanResponse network error");
                fragmentActivity.handleError(3);
            }
            else
            {
                LOGGER.error("receivedTanResponse error " + tanResponse.getStatus().toString() + "/" + tanResponse.getStatus().toString());
                fragmentActivity.handleError(1);
            }
        }
    }


}
