/*
 * Confirms an E-ID upgrade on a single fixed layout, with two required checkboxes and three
 * tappable rows that open documents. The command string, set through `setCommand` before the view
 * is built, is read only for its `TermsOfUse` value, which becomes the target of the terms row.
 * Each row calls `showContract`, which starts `ViewData` with the target and display flags as
 * intent extras. When `helpTextId` is 5, some texts and the "what is" target are swapped. Pressing
 * OK requires both boxes to be ticked; it then shows the progress bar and starts
 * `SubmitEidUpgradeConfirmationNewTask`. The task's result is routed in `pollingIdReceived`.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidUpgradeConfirmationNewTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDUpgradeConfirmationFragmentNew extends DefaultFragment implements SL2PollingIdListener
{


    private static final Logger LOGGER = LoggerFactory.getLogger(EIDUpgradeConfirmationFragmentNew.class);

    //These are set from outside
    public String SessionId = null;


    /**
     * Private and written only through `setCommand`; it must be set before `onCreateView` for
     * `TermsOfUse` to be filled.
     */
    private String command = null;


    private CheckBox c1=null;
    private CheckBox c2 =null;
    /**
     * Stays null when no command was set, and is then passed to `showContract` as is.
     */
    private String TermsOfUse = null;
    private Button buttonNext = null;

    /**
     * Hidden when the view is built, shown once a submission starts, and hidden again only on the
     * server-message error path.
     */
    private ProgressBar progressBar = null;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.eid_ugpgrade_dialog_title);

        View view = null;

        // Unlike the other screens there is no theme check: one layout is used, and the back icon
        // is always disabled.
        view = inflater.inflate(R.layout.fragment_oegv_eid_upgrade_confirmation_new, container, false);
        fragmentActivity.disableBackIcon();


        if(command!=null)
        {
           // Takes the first `TermsOfUse` element of the command.
           TermsOfUse = XMLUtil.parseValue(command, "TermsOfUse", 0);
        }

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar5);

        c1  = (CheckBox)view.findViewById(R.id.upgrade_question1);
        c2  = (CheckBox)view.findViewById(R.id.upgrade_question2);
        buttonNext = (Button)view.findViewById(R.id.upgrade_ok);


        if(progressBar!=null)
        {
            progressBar.setVisibility(View.GONE);
        }


        if(buttonNext!=null)
        {
            buttonNext.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    okButtonPressed();
                }
            });
        }

        // These labels are underlined through `Html` so they read as links; the surrounding
        // `llShow*` rows, not the labels, receive the clicks.
        TextView whatIsPilotView = (TextView)view.findViewById(R.id.textViewWhatIsPilot);
        if(whatIsPilotView != null)
        {
            String html = "<u>" + getString(R.string.oegv_upgrade_WhatIsPilot) + "</u>";
            whatIsPilotView.setText(Html.fromHtml(html));
        }

        TextView pilotLinkView = (TextView)view.findViewById(R.id.textViewPilotLink);
        if(pilotLinkView != null)
        {
            String html = "<u>" + getString(R.string.oegv_upgrade_Pilot_Link) + "</u>";
            pilotLinkView.setText(Html.fromHtml(html));
        }

        TextView agbLinkView = (TextView)view.findViewById(R.id.textViewAgbLink);
        if(agbLinkView != null)
        {
            String html = "<u>" + getString(R.string.oegv_upgrade_AGB_Link) + "</u>";
            agbLinkView.setText(Html.fromHtml(html));
        }


        //fuer helptextid 5 eigene texte anzeigen
        if(5 == fragmentActivity.helpTextId)
        {
            TextView fullTextLink = (TextView) view.findViewById(R.id.upgrade_text);
            if (fullTextLink != null)
            {
                String htmlText = getString(R.string.oegv_full_migration_text_htid5);
                //shown without underline
                fullTextLink.setText(Html.fromHtml(htmlText));
            }

            // Overwrites the "what is" label set above, so this block must stay after that earlier
            // assignment.
            TextView whatIsPillotLink = (TextView) view.findViewById(R.id.textViewWhatIsPilot);
            if (whatIsPillotLink != null)
            {
                String htmlText = getString(R.string.oegv_upgrade_WhatIsPilot_htid5_nb);
                String html = "<u>" + htmlText + "</u>";
                whatIsPillotLink.setText(Html.fromHtml(html));
            }
        }


        // Each row opens one document through `showContract`; the boolean pairs differ per row.
        LinearLayout llShowPilot = (LinearLayout) view.findViewById(R.id.llShowPilot);
        if(llShowPilot != null)
        {
            llShowPilot.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A bundled asset page, shown without the extern button and without opening
                    // links externally.
                    showContract("file:///android_asset/Pilotteilnahme.html", getString(R.string.oegv_upgrade_Pilot_Link), false, false);
                }
            });
        }

        LinearLayout llShowAgb = (LinearLayout) view.findViewById(R.id.llShowAgb);
        if(llShowAgb != null)
        {
            llShowAgb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The terms come from the command's `TermsOfUse` value and are shown with the
                    // extern button.
                    showContract(TermsOfUse, getString(R.string.oegv_upgrade_AGB_Link), true, false);
                }
            });
        }


        LinearLayout llShowWhatIsPilot = (LinearLayout) view.findViewById(R.id.llShowWhatIsPilot);
        if(llShowWhatIsPilot != null)
        {
            llShowWhatIsPilot.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The default target; `helpTextId` 5 swaps it for a different address.
                    String urlToOpen = "https://oe.gv.at/u/id-austria";
                    if(5 == fragmentActivity.helpTextId)
                    {
                        //fuer die helptextid 5
                        urlToOpen = "https://oe.gv.at/u/id-austria-basis";
                    }
                    // The only row that opens links externally.
                    showContract(urlToOpen, getString(R.string.oegv_upgrade_WhatIsPilot), true, true);
                }
            });
        }


        return view;
    }


    /**
     * Forwards all arguments as extras to `ViewData`. `EidContractDesign` is added only under
     * `isOegv`, so otherwise the extra is absent rather than false.
     */
    public void showContract(String url, String title, boolean showExternButton, boolean openLinksExternal)
    {
        LOGGER.debug("showContract " + url);

        Intent intent = new Intent(fragmentActivity, ViewData.class);
        // `setFlags` replaces any existing flags; `FLAG_ACTIVITY_NO_ANIMATION` suppresses the
        // transition animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("WebDataUrl", url);
        intent.putExtra("ShowPreviewText", false);
        intent.putExtra("ShowExternButton", showExternButton);
        intent.putExtra("OpenLinksExternal", openLinksExternal);
        if(ThemeUtil.isOegv(context))
        {
            intent.putExtra("EidContractDesign", true);
        }

        intent.putExtra("title", title);

        startActivity(intent);

    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    public void okButtonPressed()
    {
        // The button is disabled first so repeated taps cannot start a second submission. Each
        // early return below re-enables it.
        ViewUtils.disable(buttonNext);

        // `c1` is checked before `c2`. If both are unticked, only the `oegv_upgrade_err_2` message
        // appears, and the `c2` message shows on the next tap after `c1` is ticked.
        if(!c1.isChecked())
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            alertDialog.setCancelable(false);
            alertDialog.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            alertDialog.setMessage(getString(R.string.oegv_upgrade_err_2));
            alertDialog.setPositiveButton(R.string.button_ok, null);

            // Any exception from `show` is swallowed, and the button is still re-enabled
            // afterwards, so the screen stays usable.
            try
            {
                alertDialog.show();
            }
            catch (Exception ex)
            {
                //ignore errors
            }

            ViewUtils.enable(buttonNext);

            return;
        }

        if(!c2.isChecked())
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            alertDialog.setCancelable(false);
            alertDialog.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            alertDialog.setMessage(getString(R.string.oegv_upgrade_err_1));
            alertDialog.setPositiveButton(R.string.button_ok, null);

            try
            {
                alertDialog.show();
            }
            catch (Exception ex)
            {
                //ignore errors
            }

            ViewUtils.enable(buttonNext);

            return;
        }


        // The progress bar stays visible until `pollingIdReceived` hides it or the fragment is
        // replaced.
        if(progressBar!=null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        //async call
        final SubmitEidUpgradeConfirmationNewTask task = new SubmitEidUpgradeConfirmationNewTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId);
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

        // Re-enabled on every response before branching, so a failed submission can be retried.
        ViewUtils.enable(buttonNext);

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
                fragmentActivity.handleError(3, true);
            }
            else
            {
                if(response.getErrorMessage()!=null && !response.getErrorMessage().isEmpty())
                {
                    //server is telling us something - so show it
                    NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());

                    // Hidden through `runOnUiThread`. On the other error paths the progress bar is
                    // not hidden here.
                    fragmentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(progressBar!=null)
                            {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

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
