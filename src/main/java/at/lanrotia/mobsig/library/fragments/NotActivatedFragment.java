/*
 * Shows an error screen when the app is not activated or its activation failed. The screen offers
 * one button, which wipes every stored credential and routes back to the start fragment. The
 * public errorInActivation flag picks which title and message onCreateView shows. Whoever creates
 * the fragment sets that flag before the view is built.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.KeystoreUtil;
import at.lanrotia.mobsig.library.util.SignerData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment, that is shown if the app is not activated or the activation failed.
 * The button clears all stored data and returns to the start fragment.
 */
public class NotActivatedFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotActivatedFragment.class);

    /**
     * Read only in onCreateView, so it must be set before the fragment is attached; changing it
     * afterwards does not refresh the texts.
     */
    public boolean errorInActivation = false;

    private View rootView;

    public NotActivatedFragment() {
    }

    @Override
    public boolean canChangeOnPushReceived() {
        return false;
    }


    @Override
    public boolean onBackPressed() {
        // Reporting the back key as handled keeps the user on this screen, so the button is the
        // only way onward.
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getLifecycleActivity().getString(R.string.error_headline);

        rootView = inflater.inflate(R.layout.fragment_lanrotia_error, container, false);

        Button buttonCancel = (Button) rootView.findViewById(R.id.btnCancel);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LOGGER.debug("ErrorMsgFragment button pressed");

                    // Preferences, signer data, keystore entries, in-memory app data and the user
                    // secret are all cleared before the activity is told to update its activation
                    // state and go to the start fragment, so those two calls see the emptied
                    // stores.
                    PreferenceData.clear(context);
                    SignerData.clear(context);
                    KeystoreUtil.clear();
                    AppData.getInstance().clear();
                    AppData.getInstance().deleteUserSecret();
                    fragmentActivity.updateActivationState();
                    fragmentActivity.goToStartFragment();
                }

            });
        }

        // The shared error layout has a settings button that this screen does not use, so it is
        // hidden when present.
        Button buttonToSettings = (Button) rootView.findViewById(R.id.buttonToSettings);
        if (buttonToSettings != null) {
            buttonToSettings.setVisibility(View.GONE);
        }

        TextView textViewTitle = (TextView) rootView.findViewById(R.id.error_title);
        TextView textViewMsg = (TextView) rootView.findViewById(R.id.error_message);

        // true selects the failed-activation title and message; false, the default, selects the
        // not-activated ones.
        if (errorInActivation) {
            if (textViewTitle != null) {
                textViewTitle.setText(R.string.lanrotia_err_in_activation_title);
            }
            if (textViewMsg != null) {
                // Message resources are parsed as HTML, so markup in them is rendered rather than
                // shown as literal tags.
                textViewMsg.setText(Html.fromHtml(getString(R.string.lanrotia_err_in_activation_msg)));
            }
            if (buttonCancel != null) {
                buttonCancel.setText(R.string.lanrotia_not_activated_btn);
            }
        } else {
            if (textViewTitle != null) {
                textViewTitle.setText(R.string.lanrotia_not_activated_title);
            }
            if (textViewMsg != null) {
                textViewMsg.setText(Html.fromHtml(getString(R.string.lanrotia_not_activated_msg)));
            }
            if (buttonCancel != null) {
                buttonCancel.setText(R.string.lanrotia_not_activated_btn);
            }
        }

        return rootView;
    }

}
