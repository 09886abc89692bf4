/*
 * Displays a local HTML info page in a WebView during registration and lets the user start
 * activation from there. Callers pick the page with showInfoBehoerde or showInfoWeb before the
 * fragment is shown. onCreateView reads those flags once, together with the activity's language,
 * to build an asset URL. The next button hands off to ActivationHelper, which runs the biometric
 * confirmation and reports back through the ATBiometricManagerCallback methods, where the disabled
 * buttons are re-enabled. Back, by button or key, replaces this fragment with a new
 * RegisterStep1Fragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterInfoFragment extends DefaultFragment implements ATBiometricManagerCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterInfoFragment.class);

    private View rootView;

    private Button buttonBack = null;
    private Button buttonNext = null;

    private ActivationHelper activationHelper;

    /**
     * Page selection flags, consumed only in onCreateView; when both are set the Behoerde page
     * wins because it is checked first.
     */
    private boolean showRegInfoBehoerde = false;
    private boolean showRegInfoWeb = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        fragmentActivity.enableBackIcon();

        title = getLifecycleActivity().getString(R.string.register_1_lanrotia_title);

        rootView = inflater.inflate(R.layout.fragment_lanrotia_register_info, container, false);
        // If inflation yields no view, code 1 goes to the activity's handleError and null is
        // returned, so no listeners or helper are set up.
        if (rootView == null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(1);
            return null;
        }



        // Stores the server preference value "automatic" before the rest of the screen is wired,
        // as RegisterStep1Fragment does on its non-Oegv path.
        PreferenceData.setServer(fragmentActivity, "automatic");

        WebView webView = (WebView) rootView.findViewById(R.id.idWebView);

        this.buttonNext  = (Button)rootView.findViewById(R.id.buttonNext);
        if (this.buttonNext != null) {
            this.buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmFingerprint(v);
                }
            });
        }

        this.buttonBack = (Button)rootView.findViewById(R.id.buttonBack);
        if (this.buttonBack != null) {
            this.buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RegisterStep1Fragment register1Fragment = new RegisterStep1Fragment();
                    FragmentUtil.replaceFragment(fragmentActivity, register1Fragment);
                }
            });
        }

        // The helper gets this fragment as its biometric callback; it is created only here, so
        // confirmFingerprint cannot run before onCreateView has finished.
        activationHelper = new ActivationHelper(context, fragmentActivity, this);

        if (webView != null) {
            // The default is the Behoerde page in the activity's language, so with neither flag
            // set that page loads; for example, German with showInfoWeb set ends with
            // RegInfoWeb_DE.html.
            String filenameRegInfo = (fragmentActivity.isGerman())
                    ? "file:///android_asset/RegInfoBehoerde_DE.html"
                    : "file:///android_asset/RegInfoBehoerde_EN.html";

            if (showRegInfoBehoerde) {
                if (fragmentActivity.isGerman()) {
                    filenameRegInfo = "file:///android_asset/RegInfoBehoerde_DE.html";
                } else {
                    filenameRegInfo = "file:///android_asset/RegInfoBehoerde_EN.html";
                }
            } else if (showRegInfoWeb) {
                if (fragmentActivity.isGerman()) {
                    filenameRegInfo = "file:///android_asset/RegInfoWeb_DE.html";
                } else {
                    filenameRegInfo = "file:///android_asset/RegInfoWeb_EN.html";
                }
            }

            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.loadUrl(filenameRegInfo);
            webView.getSettings().setSupportZoom(true);
            // A transparent background lets the fragment layout show through behind the HTML page.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        return rootView;
    }

    /**
     * Must be called before the fragment is added, since the flag is read only when the view is
     * created.
     */
    public void showInfoBehoerde()
    {
        showRegInfoBehoerde = true;
    }

    public void showInfoWeb()
    {
        showRegInfoWeb = true;
    }

    @Override
    public boolean onBackPressed() {
        RegisterStep1Fragment register1Fragment = new RegisterStep1Fragment();
        FragmentUtil.replaceFragment(fragmentActivity, register1Fragment);
        return true; //we handle back pressed
    }


    private void disableButtons() {
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonBack);
    }

    private void enableButtons() {
        ViewUtils.enable(buttonNext);
        ViewUtils.enable(buttonBack);
    }

    public void cancel() {
        fragmentActivity.handleError(5);
    }

    /**
     * Buttons are disabled before the helper call so a second tap cannot start another attempt. A
     * false result means no attempt started, so they are re-enabled at once and code 1 is
     * reported. Otherwise they stay disabled until one of the two callbacks below fires.
     */
    public void confirmFingerprint(View view) {
        LOGGER.debug("confirm fingerprint");
        disableButtons();
        if (!activationHelper.confirmFingerprint(view)) {
            enableButtons();
            fragmentActivity.handleError(1);
        }
    }

    @Override
    public void onATBiometricManagerError(ATBiometricError error, String errmsg) {
        // The helper handles the error first; the buttons are re-enabled afterwards so the user
        // can retry or go back.
        activationHelper.onATBiometricManagerError(error, errmsg);
        enableButtons();
    }

    @Override
    public void onATBiometricManagerSucceeded(Signature sign) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        activationHelper.onATBiometricManagerSucceeded(sign);
        enableButtons();
    }
}
