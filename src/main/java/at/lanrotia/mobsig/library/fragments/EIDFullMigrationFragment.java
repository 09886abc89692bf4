/*
 * Shows the full-migration consent screen. When the view is created it disables the back icon,
 * reads two terms-of-use values from the command string passed in through setCommand, and lays out
 * link rows and two consent checkboxes. The link rows open pages in ViewData through showContract;
 * the AGB row uses the parsed TermsOfUse value. okButtonPressed needs both checkboxes ticked, then
 * passes SessionId and the same command on to EIDFullMigrationFragmentStep2, which replaces this
 * fragment.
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
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDFullMigrationFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDFullMigrationFragment.class);
    /**
     * Not used in this class beyond being copied unchanged into the step-2 fragment.
     */
    public String SessionId = null;
    /**
     * Raw command string. It is parsed in onCreateView, so setCommand has to be called before the
     * view is created.
     */
    private String command = null;
    private CheckBox c1 = null;
    private CheckBox c2 = null;
    private String TermsOfUse = null;
    private String TermsOfUseEn = null;
    private Button buttonNext = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.eid_full_migration_dialog_title);
        View rootView = inflater.inflate(R.layout.fragment_oegv_eid_full_migration, parent, false);

        fragmentActivity.disableBackIcon();
        // With no command, TermsOfUse stays null and the AGB row passes that null on as the URL.
        if(command != null) {
            TermsOfUse = XMLUtil.parseValue(command, "TermsOfUse", 0);
            TermsOfUseEn = XMLUtil.parseValue(command, "TermsOfUseEn", 1);
        }

        c1 = (CheckBox) rootView.findViewById(R.id.upgrade_question1);
        c2 = (CheckBox) rootView.findViewById(R.id.upgrade_question2);

        buttonNext = (Button)rootView.findViewById(R.id.upgrade_ok);
        if(buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    okButtonPressed();
                }
            });
        }

        TextView tx = (TextView) rootView.findViewById(R.id.textViewWhatIsPilot);
        if (tx != null) {
            // Each link label is wrapped in <u> so Html.fromHtml renders it underlined, which
            // marks it as clickable.
            tx.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_WhatIsPilot) + "</u>"));
        }

        tx = (TextView) rootView.findViewById(R.id.textViewPilotLink);
        if (tx != null) {
            tx.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_Pilot_Link) + "</u>"));
        }

        tx = (TextView) rootView.findViewById(R.id.textViewAgbLink);
        if (tx != null) {
            tx.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_AGB_Link) + "</u>"));
        }

        // When the activity's helpTextId is 5, the upgrade text is replaced and the upgrade_later
        // button is relabelled as cancel.
        if (5 == fragmentActivity.helpTextId) {
            TextView upgradeText = (TextView)rootView.findViewById(R.id.upgrade_text);
            if(upgradeText != null)
                upgradeText.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_htid5)));

            Button close = (Button)rootView.findViewById(R.id.upgrade_later);
            if(close != null)
                close.setText(R.string.button_cancel);
        }

        LinearLayout eleShowPilot = (LinearLayout) rootView.findViewById(R.id.llShowPilot);
        if (eleShowPilot != null) {
            eleShowPilot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a page bundled in the app assets with no external button, and its
                    // links stay inside the viewer.
                    showContract("file:///android_asset/Pilotteilnahme.html", getString(R.string.oegv_upgrade_Pilot_Link), false, false);
                }
            });
        }

        LinearLayout eleShowAgb = (LinearLayout) rootView.findViewById(R.id.llShowAgb);
        if (eleShowAgb != null) {
            eleShowAgb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(TermsOfUse, getString(R.string.oegv_upgrade_AGB_Link), true, false);
                }
            });
        }

        LinearLayout eleShowOeGvSite = (LinearLayout) rootView.findViewById(R.id.llShowWhatIsPilot);
        if (eleShowOeGvSite != null) {
            eleShowOeGvSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a public web page with both the external button and external link
                    // handling turned on.
                    showContract("https://oe.gv.at/u/id-austria", getString(R.string.oegv_upgrade_WhatIsPilot), true, true);
                }
            });
        }

        return rootView;
    }

    /**
     * The two flags map directly to the ShowExternButton and OpenLinksExternal extras that
     * ViewData reads.
     */
    public void showContract(String url, String title, boolean showExterBtn, boolean useExternalLink) {
        LOGGER.debug("showContract " + url);
        Intent intent = new Intent(fragmentActivity, ViewData.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("WebDataUrl", url);
        intent.putExtra("ShowPreviewText", false);
        intent.putExtra("ShowExternButton", showExterBtn);
        intent.putExtra("OpenLinksExternal", useExternalLink);
        if (ThemeUtil.isOegv(context))
            intent.putExtra("EidContractDesign", true);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    public void setCommand(String com) {
        command = com;
    }

    /**
     * The button is disabled first to block repeat taps and is enabled again after each failed
     * check so the user can retry. On success it stays disabled because this fragment is replaced.
     */
    public void okButtonPressed() {
        ViewUtils.disable(buttonNext);
        // c1 unticked shows oegv_upgrade_err_2 and c2 unticked shows oegv_upgrade_err_1. c1 is
        // checked first, so with both unticked only err_2 appears.
        if(!c1.isChecked()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            alert.setMessage(getString(R.string.oegv_upgrade_err_2));
            alert.setPositiveButton(R.string.button_ok, null);
            try {
                alert.show();
            } catch(Exception exc) {}
            ViewUtils.enable(buttonNext);
            return;
        }
        if(!c2.isChecked()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            alert.setMessage(getString(R.string.oegv_upgrade_err_1));
            alert.setPositiveButton(R.string.button_ok, null);
            try {
                alert.show();
            } catch(Exception exc) {}
            ViewUtils.enable(buttonNext);
            return;
        }

        // A new step-2 instance receives the same SessionId and the unparsed command, so it can
        // extract its own values from the command.
        EIDFullMigrationFragmentStep2 fr = new EIDFullMigrationFragmentStep2();
        fr.SessionId = SessionId;
        fr.setCommand(command);
        FragmentUtil.replaceFragment(fragmentActivity, fr);
    }

}
