/*
 * Runs the second step of a full ID migration, where the user either submits a document number
 * (OK) or defers it (Later). Both paths send a SubmitEidFullMigrationTask with this fragment as
 * its SL2PollingIdListener, and pollingIdReceived handles the answer. On success it hands the
 * polling id and SessionId to an SL2PollingFragment; otherwise it marks the input as wrong, shows
 * a notice or passes the error to the activity. A java.util.Timer started in onCreateView calls
 * abortScreen, which records the abort in SessionTimer and runs the Later path on the UI thread.
 * The timer is stopped on success, on a network error, on the helpTextId 6 Later path and in
 * onDestroyView.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidFullMigrationTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.IdChecks;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDFullMigrationFragmentStep2 extends DefaultFragment implements SL2PollingIdListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDFullMigrationFragmentStep2.class);

    /**
     * Supplied by the caller and sent with every submission, then copied into the
     * SL2PollingFragment on success, so it must be set before onCreateView, which may submit at
     * once.
     */
    public String SessionId = null;

    private String command = null;

    private Button buttonNext = null;
    private Button buttonLater = null;
    private ProgressBar progressBar = null;

    private TextView docnumber = null;
    private TextView errormsg = null;
    private TextView idtext = null;

    /**
     * Runs abortScreen once and is null before it starts or after cancelAbortTimer. A cancelled
     * java.util.Timer cannot be rescheduled, so onCreateView creates a new one.
     */
    private Timer abortTimer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        title = getLifecycleActivity().getString(R.string.eid_ugpgrade_dialog_title);

        View root = null;
        // When SessionTimer says the ID page should be skipped, a plain waiting layout is shown
        // and the Later submission starts at once. The early return means no abort timer is
        // started and the button, progress and text fields stay null, so the Later path's null
        // check on progressBar matters here.
        if (SessionTimer.Instance().shouldSkipIdPage()) {
            root = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
            SessionTimer.Instance().setIdScreenSkipped();
            // simulate "Later" Button

            laterButtonPressed();
            return root;
        }

        root = inflater.inflate(R.layout.fragment_oegv_eid_full_migration_step2, container, false);
        fragmentActivity.disableBackIcon();
        progressBar = root.findViewById(R.id.progressBar5);
        buttonNext = root.findViewById(R.id.upgrade_ok);
        buttonLater = root.findViewById(R.id.upgrade_later);
        docnumber = root.findViewById(R.id.textView14);
        errormsg = root.findViewById(R.id.textViewError);
        idtext = root.findViewById(R.id.textView13);

        TextView tv = root.findViewById(R.id.upgrade_text);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2)));
        }

        tv = root.findViewById(R.id.textView15);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2_t2)));
        }

        tv = root.findViewById(R.id.textView16);
        if (null != tv) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2_t3)));
        }

        // helpTextId 6 changes the title here and also changes what the Later button does below.
        if (6 == fragmentActivity.helpTextId) {
            tv = root.findViewById(R.id.upgrade_title);
            if (null != tv) {
                tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_title_step2_htid6)));
            }
        }


        // The error line and the spinner start hidden; SetError and the two submit paths make them
        // visible.
        if (null != errormsg) {
            errormsg.setVisibility(View.GONE);
        }

        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }

        if (null != buttonNext) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    okButtonPressed();
                }
            });
        }

        if (null != buttonLater) {
            buttonLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With helpTextId 6, Later submits nothing. The abort timer is stopped first
                    // so it cannot submit on its own afterwards, and the case goes to the activity
                    // as handleError(5, true).
                    if (6 == fragmentActivity.helpTextId) {
                        cancelAbortTimer();
                        fragmentActivity.handleError(5, true);
                    } else {
                        laterButtonPressed();
                    }
                }
            });
        }


        // Both info rows open a ViewData page through showContract, with the extern button shown
        // and links opened externally.
        LinearLayout l = root.findViewById(R.id.llInfoNoAustriaId);
        if (l != null) {
            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract("https://oe.gv.at/u/id-austria-ausland-vda",getString(R.string.oegv_upgrade_WhatIsPilot),true,true);
                }
            });
        }

        l = root.findViewById(R.id.llInfoText15);
        if (l != null) {
            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract("https://oe.gv.at/u/id-austria-kein-smstan-vda", getString(R.string.oegv_sms_tan),true,true);
                }
            });
        }


        // start timer that leaves the ID screen as if "Later" was pressed

        long remainingAbortTimeInSeconds = ((long) SessionTimer.Instance().getRemainingTimeInSession()) - ((long) SessionTimer.Instance().getRemainingTimeToAbortIdScreen());

        // The delay is the remaining session time minus the remaining time to abort the ID screen,
        // in seconds. For example, 300 s left in the session and 60 s to abort gives 240 s,
        // scheduled as 240000 ms. The task then runs on the Timer's own background thread, not the
        // UI thread.
        abortTimer = new Timer();

        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                abortScreen();
            }
        };

        abortTimer.schedule(tt, remainingAbortTimeInSeconds * 1000L);

        return root;
    }


    /**
     * Opens ViewData with the URL and title as extras. openLinksExternal is sent under the key
     * "OpenLinksExternal", and the contract design flag is added only for the Oegv theme.
     */
    public void showContract(String url, String title, boolean useExternButton, boolean openLinksExternal) {
        LOGGER.debug("showContract " + url);


        Intent contractIntent = new Intent(fragmentActivity, ViewData.class);
        contractIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        contractIntent.putExtra("WebDataUrl", url);
        contractIntent.putExtra("ShowPreviewText", false);
        contractIntent.putExtra("ShowExternButton", useExternButton);
        contractIntent.putExtra("OpenLinksExternal", openLinksExternal);

        if (ThemeUtil.isOegv(context)) {
            contractIntent.putExtra("EidContractDesign", true);
        }
        contractIntent.putExtra("title", title);

        startActivity(contractIntent);
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public void onDestroyView() {
        // Stopping the timer before the view goes away keeps a pending abortScreen from submitting
        // Later for a fragment that is no longer shown.
        cancelAbortTimer();
        super.onDestroyView();
    }

    /**
     * Cancels and purges the timer and drops the reference, so repeated calls do nothing.
     */
    private void cancelAbortTimer() {
        if (null != abortTimer) {
            abortTimer.cancel();
            abortTimer.purge();
            abortTimer = null;
        }
    }


    /**
     * Locks both buttons and shows the spinner first, so OK cannot be sent twice while the task
     * runs. A blank document number never reaches the task: SetError shows the empty-document
     * message and unlocks the view. A non-empty number is sent with the flag set to true, and this
     * fragment is passed as the listener for the outcome.
     */
    public void okButtonPressed() {
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonLater);
        hideSoftKeyBoard();
        if (null != progressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }

        String documentnumber = "";

        if (docnumber != null) {
            documentnumber = docnumber.getText().toString();
        }

        if (null != documentnumber && !documentnumber.isEmpty()) {

            SubmitEidFullMigrationTask task = new SubmitEidFullMigrationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, true, documentnumber);
            task.execute();
        } else {
            LOGGER.error("missing document number");
            String errMsg = getString(R.string.oegv_full_migration_empty_document);
            SetError(errMsg);
        }

    }

    /**
     * Called on the Timer thread. The abort is recorded in SessionTimer there, and the Later
     * submission, which touches views, is posted to the UI thread.
     */
    public void abortScreen() {
        SessionTimer.Instance().setIdScreenAborted();
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // simulate "Later" Button
                laterButtonPressed();
            }
        });
    }


    /**
     * Locks the screen the same way as okButtonPressed, but builds the task with the flag false
     * and no document number, so nothing from the input field is sent. It is reached from the
     * Later button, the skip branch of onCreateView and abortScreen.
     */
    public void laterButtonPressed() {
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonLater);
        hideSoftKeyBoard();
        if (null != progressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }

        SubmitEidFullMigrationTask task = new SubmitEidFullMigrationTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, false, null);
        task.execute();

    }

    @Override
    public void pollingIdReceived(final SL2IdResponse idResponse) {
        LOGGER.debug("pollingIdReceived");

        // A null response goes to the activity as handleError(1, false), and both buttons stay
        // locked.
        if (null == idResponse) {
            LOGGER.error("pollingIdReceived response is null");
            fragmentActivity.handleError(1, false);
            return;
        }

        // OK is unlocked for every non-null response; Later is unlocked only by the branches that
        // reach ReEnableView, that is, every failure except the network error.
        ViewUtils.enable(buttonNext);

        if (idResponse.wasSuccessful()) {
            // The timer is cancelled on success, so the abort cannot fire after the fragment
            // is replaced. After a rejected submission it keeps running and can still trigger
            // "Later".
            if (null != abortTimer) {
                try {
                    abortTimer.cancel();
                    abortTimer.purge();
                } catch (Exception ignored) {
                }
            }
            // The next screen polls with the server's polling id and the same SessionId.
            SL2PollingFragment slPolling = new SL2PollingFragment();
            slPolling.PollingId = idResponse.getPollingId();
            slPolling.SessionId = SessionId;
            FragmentUtil.replaceFragment(fragmentActivity, slPolling);
        } else {

            // The failure branches are tried in order: network error, error code 111, error code
            // 112, any server error text, and then a generic fallback. Only the network error
            // branch stops the abort timer.
            if (idResponse.getStatus() == Status.NETWORK_ERROR) {
                cancelAbortTimer();
                fragmentActivity.handleError(3, true);
            } else if (idResponse.getErrorCode() == 111) {
                String documentnumber = "";
                if (docnumber != null) {
                    documentnumber = docnumber.getText().toString();
                }

                if (IdChecks.IsReis(documentnumber)) {
                    String errMsg = getString(R.string.oegv_full_migration_invalid_document_reis);
                    SetError(errMsg);
                } else if (IdChecks.IsPers(documentnumber)) {
                    String errMsg = getString(R.string.oegv_full_migration_invalid_document_pers);
                    SetError(errMsg);
                } else {
                    String errMsg = getString(R.string.oegv_full_migration_invalid_document_pers);
                    SetError(errMsg);
                }
            } else if (idResponse.getErrorCode() == 112) {
                String errMsg = getString(R.string.oegv_full_migration_invalid_document_local_check);
                SetError(errMsg);

            } else if (null != idResponse.getErrorMessage() && !idResponse.getErrorMessage().isEmpty()) {
                NotifyUser.notifyErrorNoTitle(fragmentActivity, idResponse.getErrorMessage());
                ReEnableView();
            } else {
                // The fallback marks the field with the generic migration error and also passes
                // the response status to handleError.
                LOGGER.error("pollingIdReceived erroneous");
                String errMsg = getString(R.string.oegv_full_migration_error);
                SetError(errMsg);
                fragmentActivity.handleError(idResponse.getStatus(), true);
            }
        }

    }


    /**
     * Colours the document field and its label with the error colour, shows the HTML error text
     * and unlocks the view, so the user can correct the number and press OK again.
     */
    private void SetError(String errorText) {
        hideSoftKeyBoard();

        if (null != docnumber) {
            docnumber.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
            docnumber.setTextColor(getResources().getColor(R.color.ThemeOegvError));
        }

        if (null != idtext) {
            idtext.setTextColor(getResources().getColor(R.color.ThemeOegvError));
        }

        if (null != errormsg) {
            errormsg.setVisibility(View.VISIBLE);
            errormsg.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            errormsg.setText(Html.fromHtml(errorText));
        }

        ReEnableView();

    }

    /**
     * Activity.runOnUiThread runs the block at once when called on the UI thread and otherwise
     * queues it there, so this works from either thread.
     */
    private void ReEnableView() {

        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.enable(buttonNext);
                ViewUtils.enable(buttonLater);

                if (null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });


    }

}
