/*
 * Builds the contract-acceptance screen of eID registration. On creation it writes two preference
 * flags and refreshes the activity's activation state, then inflates one of two layouts chosen by
 * ThemeUtil.isOegv. Each layout wires four document rows to open URLs taken from eidStatusData in
 * ViewData, and wires the next button to eidAcceptContract. That method requires both checkboxes
 * to be ticked, then starts an AcceptContractTask with this fragment as its listener. The task's
 * contractAccepted callback moves on to EIDGetStatusFragment, so eidStatusData must be assigned
 * before the view is created.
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
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.AcceptContractTask;
import at.lanrotia.mobsig.library.task.AcceptContractTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDContractFragment extends DefaultFragment implements AcceptContractTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDContractFragment.class);
    /**
     * Assigned from outside before the fragment is shown. The row click handlers read its URLs
     * only when clicked, not while the view is built.
     */
    public EidStatusData eidStatusData = null;
    /**
     * Set by whichever theme builder runs and returned by onCreateView.
     */
    private View rootView;
    /**
     * Both checkboxes are looked up by the builders and dereferenced without a null check in
     * eidAcceptContract, so each layout must contain checkBox1 and checkBox2.
     */
    private CheckBox cb1 = null;
    private CheckBox cb2 = null;
    /**
     * Disabled once the accept request starts; no code in this class enables it again.
     */
    private Button button = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        // The title field is inherited from DefaultFragment and set before any early return.
        title = getLifecycleActivity().getString(R.string.e_id_registrierung);
        // These preference writes and the state refresh come before the null check, so even the
        // error path leaves activated false and the eID flag true.
        PreferenceData.setActivated(context, false);
        PreferenceData.setEidFlag(context, true);
        fragmentActivity.updateActivationState();

        if(eidStatusData == null) {
            LOGGER.error("showContractView but no eidStatusData");
            // Returning null gives the fragment no view; the activity's error handler decides what
            // happens next.
            fragmentActivity.handleError(1);
            return null;
        }

        rootView = null;
        if (ThemeUtil.isOegv(context))
            onCreateOegv(inflater, container);
        else
            onCreateLanroTia(inflater, container);
        return rootView;
    }

    /**
     * Every optional view is null-checked, so a layout that lacks a row just leaves it unlabelled
     * or unclickable rather than failing.
     */
    private void onCreateLanroTia(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_contract, container, false);

        TextView tx = (TextView) rootView.findViewById(R.id.textViewAgbLink);
        if (tx != null) {
            // Labels are HTML string resources rendered through Html.fromHtml, so markup in the
            // resource shows as styled text.
            tx.setText(Html.fromHtml(getString(R.string.lanrotia_eid_sigcontract)));
        }
        LinearLayout eleContractSig = (LinearLayout) rootView.findViewById(R.id.llSignaturvertrag);
        if (eleContractSig != null) {
            eleContractSig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second argument becomes the ViewData title extra, so the viewer shows
                    // this file name as its heading.
                    showContract(eidStatusData.getSigContractUrl(), "Signaturvertrag.pdf");
                }
            });
        }

        tx = (TextView) rootView.findViewById(R.id.tvAGB);
        if (tx != null) {
            tx.setText(Html.fromHtml(getString(R.string.lanrotia_eid_agb)));
        }
        LinearLayout eleContractAGB = (LinearLayout) rootView.findViewById(R.id.llAGB);
        if (eleContractAGB != null) {
            eleContractAGB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getAgbUrl(), "AGB.pdf");
                }
            });
        }

        tx = (TextView) rootView.findViewById(R.id.tvDatenschutzmitteilung);
        if (tx != null) {
            tx.setText(Html.fromHtml(getString(R.string.lanrotia_eid_privacypolicy)));
        }
        LinearLayout eleDatenschutzmitteilung = (LinearLayout) rootView.findViewById(R.id.llDatenschutzmitteilung);
        if (eleDatenschutzmitteilung != null) {
            eleDatenschutzmitteilung.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getPrivacyPolicyUrl(), "Datenschutzmitteilung.pdf");
                }
            });
        }

        tx = (TextView) rootView.findViewById(R.id.tvUnterrichtung);
        if (tx != null) {
            tx.setText(Html.fromHtml(getString(R.string.lanrotia_eid_eidasinfo)));
        }
        LinearLayout eleUnterrichtung = (LinearLayout) rootView.findViewById(R.id.llUnterrichtung);
        if (eleUnterrichtung != null) {
            eleUnterrichtung.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getEIDASInfoUrl(), "Unterrichtung.pdf");
                }
            });
        }

        // Checkbox labels also come from HTML resources, so their text can carry formatting.
        cb1 = (CheckBox) rootView.findViewById(R.id.checkBox1);
        if (tx != null) {
            cb1.setText(Html.fromHtml(getString(R.string.lanrotia_eid_accept_contract_cb1)));
        }

        cb2 = (CheckBox) rootView.findViewById(R.id.checkBox2);
        if (tx != null) {
            cb2.setText(Html.fromHtml(getString(R.string.lanrotia_eid_accept_contract_cb2)));
        }

        // Clicking next does not submit directly; eidAcceptContract first validates the two
        // checkboxes.
        button = (Button) rootView.findViewById(R.id.buttonNext);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eidAcceptContract();
                }
            });
        }
    }

    /**
     * Mirrors onCreateLanroTia with the oegv layout and strings. A document row added to one builder
     * must be added to the other as well.
     */
    private void onCreateOegv(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_oegv_eid_contract, container, false);

        TextView tx = (TextView) rootView.findViewById(R.id.textViewAgbLink);
        if (tx != null) {
            tx.setText(Html.fromHtml(getString(R.string.oegv_eid_sigcontract)));
        }
        LinearLayout eleContractSig = (LinearLayout) rootView.findViewById(R.id.llSignaturvertrag);
        if (eleContractSig != null) {
            eleContractSig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getSigContractUrl(), "Signaturvertrag.pdf");
                }
            });
        }

        tx = (TextView) rootView.findViewById(R.id.tvAGB);
        if (tx != null) {
            tx.setText(Html.fromHtml(getString(R.string.oegv_eid_agb)));
        }
        LinearLayout eleContractAGB = (LinearLayout) rootView.findViewById(R.id.llAGB);
        if (eleContractAGB != null) {
            eleContractAGB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getAgbUrl(), "AGB.pdf");
                }
            });
        }

        tx = (TextView) rootView.findViewById(R.id.tvDatenschutzmitteilung);
        if (tx != null) {
            tx.setText(Html.fromHtml(getString(R.string.oegv_eid_privacypolicy)));
        }
        LinearLayout eleDatenschutzmitteilung = (LinearLayout) rootView.findViewById(R.id.llDatenschutzmitteilung);
        if (eleDatenschutzmitteilung != null) {
            eleDatenschutzmitteilung.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getPrivacyPolicyUrl(), "Datenschutzmitteilung.pdf");
                }
            });
        }

        tx = (TextView) rootView.findViewById(R.id.tvUnterrichtung);
        if (tx != null) {
            tx.setText(Html.fromHtml(getString(R.string.oegv_eid_eidasinfo)));
        }
        LinearLayout eleUnterrichtung = (LinearLayout) rootView.findViewById(R.id.llUnterrichtung);
        if (eleUnterrichtung != null) {
            eleUnterrichtung.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getEIDASInfoUrl(), "Unterrichtung.pdf");
                }
            });
        }

        // The oegv builder uses the same view ids as the lanrotia one, so eidAcceptContract and
        // showContract work unchanged for either layout.
        cb1 = (CheckBox) rootView.findViewById(R.id.checkBox1);
        if (tx != null) {
            cb1.setText(Html.fromHtml(getString(R.string.oegv_eid_accept_contract_cb1)));
        }

        cb2 = (CheckBox) rootView.findViewById(R.id.checkBox2);
        if (tx != null) {
            cb2.setText(Html.fromHtml(getString(R.string.oegv_eid_accept_contract_cb2)));
        }

        button = (Button) rootView.findViewById(R.id.buttonNext);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eidAcceptContract();
                }
            });
        }
    }

    /**
     * Only the next button is disabled; the document rows stay clickable while the request runs.
     */
    private void disableButtons() {
        ViewUtils.disable(button);
    }

    /**
     * The checks run in order, so with both boxes unticked only the first box's message appears.
     * For example, cb1 unticked and cb2 ticked shows errmsg_1 and returns, while cb1 ticked and
     * cb2 unticked shows errmsg_2. Only with both ticked is the request sent.
     */
    public void eidAcceptContract() {
        if (!cb1.isChecked()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            // The dialog cannot be cancelled by tapping outside it. Its OK button has a null
            // listener, so it only closes the dialog and leaves the checkboxes as they are.
            alert.setCancelable(false);
            if (ThemeUtil.isOegv(context)) {
                alert.setTitle(getString(R.string.oegv_eid_accept_contract_title));
                alert.setMessage(getString(R.string.oegv_eid_accept_contract_errmsg_1));
            } else {
                alert.setTitle(getString(R.string.lanrotia_eid_accept_contract_title));
                alert.setMessage(getString(R.string.lanrotia_eid_accept_contract_errmsg_1));
            }
            alert.setPositiveButton(R.string.button_ok, null);
            // Any exception from show is swallowed; the method still returns and no request is
            // sent.
            try {
                alert.show();
            } catch (Exception exc) {
            }
            return;
        }

        if (!cb2.isChecked()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            alert.setCancelable(false);
            if (ThemeUtil.isOegv(context)) {
                alert.setTitle(getString(R.string.oegv_eid_accept_contract_title));
                alert.setMessage(getString(R.string.oegv_eid_accept_contract_errmsg_2));
            } else {
                alert.setTitle(getString(R.string.lanrotia_eid_accept_contract_title));
                alert.setMessage(getString(R.string.lanrotia_eid_accept_contract_errmsg_2));
            }
            alert.setPositiveButton(R.string.button_ok, null);
            try {
                alert.show();
            } catch (Exception exc) {
            }
            return;
        }

        // Disabling before execute keeps a second tap from starting a second AcceptContractTask
        // while the first is pending.
        disableButtons();
        PreferenceData.getAppToken(context);
        // The server and API key come from the hosting activity, and passing this makes
        // contractAccepted the task's completion callback.
        AcceptContractTask task = new AcceptContractTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        task.execute();
    }

    /**
     * Opens a document in the ViewData activity without a transition animation. The preview text
     * is hidden and the external button is always shown.
     */
    public void showContract(String url, String title) {
        LOGGER.debug("showContract " + url);
        Intent intent = new Intent(fragmentActivity, ViewData.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("WebDataUrl", url);
        intent.putExtra("ShowPreviewText", false);
        intent.putExtra("ShowExternButton", true);
        // The EidContractDesign extra is only added under the oegv theme; otherwise it is absent
        // from the intent.
        if (ThemeUtil.isOegv(context))
            intent.putExtra("EidContractDesign", true);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void contractAccepted(BasicResponse response) {
        // A non-OK status calls handleError(15) but does not return, so the fragment is replaced
        // with EIDGetStatusFragment in both cases.
        if (!response.hasStatusOk())
            fragmentActivity.handleError(15);
        FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
    }

}
