/*
 * Base activity that keeps the window out of screenshots, picks its theme from ThemeUtil.isOegv,
 * and reads the server preference before the platform onCreate runs. Every title change goes to
 * the support action bar and refreshes a coloured subtitle that marks non-production servers. The
 * handleError overloads all funnel into handleError(int, int, boolean, boolean) or
 * handleError(Status, boolean), which only log here and are meant to be overridden by subclasses.
 * Back presses and permission results are passed to whichever DefaultFragment FragmentUtil reports
 * as current.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAppCompatActivity extends AppCompatActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseAppCompatActivity.class);

    /**
     * Server preference, read in onCreate and again in updateActivationState; updateSubTitle uses
     * it to decide whether a test or acceptance subtitle is shown.
     */
    public String server;

    public static final int REQUEST_CAMERA = 1;

    /**
     * Used by the two-argument handleError on the isOegv branch, which reports inner code 0 and
     * marks the result as handled.
     */
    private static final int DEFAULT_INNER_RESULT_CODE = 0;
    private static final boolean DEFAULT_INNER_RESULT_HANDLED = true;

    /**
     * Per-request context shared with subclasses and fragments; these stay at null, 0 or false
     * until something assigns them.
     */
    public String packageName = null;
    public String slIPCReturnUrl = null;
    public String reqID = null;
    public String transactionID = null;
    public String appName = null;
    public String appSignature = null;
    public String referrerUri = null;
    public int helpTextId = 0;
    public int buttonLabelId = 0;
    public boolean eidRegMode = false;
    public boolean testMode = false;
    public String deviceFriendlyName = null;
    public String hostAppId = null;
    public boolean isSL1Activity = false;

    /**
     * Reset on every create and updated by enableBackIcon and disableBackIcon, but only when an
     * action bar exists.
     */
    protected boolean backButtonEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backButtonEnabled = false;
        // FLAG_SECURE keeps the window content out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // setTheme runs before super.onCreate so the chosen theme applies when the activity
        // inflates its decor; the non-Oegv theme hides the action bar.
        if(ThemeUtil.isOegv(this)) {
            setTheme(ThemeUtil.getTheme(this));
        } else {
            setTheme(ThemeUtil.getThemeWithInvisibleActionBar(this));
        }

        // Loaded before the first setTitle call so that updateSubTitle sees the configured server.
        server = PreferenceData.getServer(this);
        super.onCreate(savedInstanceState);

    }


    public void setThemeWithActionBar(){
        setTheme(ThemeUtil.getTheme(this));
    }

    /**
     * Compares only the language of the default locale, so any region variant of "de" (for example
     * de_AT) counts as German.
     */
    public boolean isGerman() {
        boolean rc = false;
        final String lang = Locale.getDefault().getLanguage();
        if( lang != null ) {
            rc = lang.equalsIgnoreCase("de");
        }
        return rc;
    }


    public String getApiKey() {
        return PreferenceData.getApiKey(this);
    }


    /**
     * Both branches show the up button; the non-Oegv branch also swaps in a white arrow drawable.
     * Without a support action bar nothing changes, including backButtonEnabled.
     */
    public void enableBackIcon() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if(ThemeUtil.isOegv(this)) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                backButtonEnabled = true;
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_white_24);
                backButtonEnabled = true;
            }
        }
    }



    /**
     * On Oegv the home button is hidden. Otherwise it stays visible with a menu icon, so it still
     * produces android.R.id.home clicks.
     */
    public void disableBackIcon() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if(ThemeUtil.isOegv(this)) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                backButtonEnabled = false;
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.baseline_menu_white_24);
                backButtonEnabled = false;
            }

        }
    }

    /**
     * Sets the title only on the support action bar and never calls super; without an action bar
     * the call has no effect.
     */
    @Override
    public void setTitle(final int idResource) {


        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(idResource);
            updateSubTitle(actionBar);
        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            updateSubTitle(actionBar);
        }
    }

    /**
     * Example: server null, "", "automatic" or "handy-signatur.at" clears the subtitle;
     * "hs-acceptance.example" shows the acceptance text; any other value shows the test-system
     * text.
     */
    private void updateSubTitle(final ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }

        if (server != null && !server.isEmpty() && !server.equals("automatic") && !server.equals("handy-signatur.at")) {
            CharSequence subtitle = getText(R.string.subtitle_testsystem);
            if (server.equals("hs-acceptance.example")) {
                subtitle = getText(R.string.subtitle_acceptancesystem);
            }


            // The subtitle is wrapped in an HTML paragraph so Html.fromHtml can colour it: white
            // on red for Oegv, black on yellow otherwise.
            if (ThemeUtil.isOegv(this)) {
                actionBar.setSubtitle(Html.fromHtml("<p style='color: #ffffff; background-color: #ff0000'>" + subtitle + "</p>"));
            } else {
                actionBar.setSubtitle(Html.fromHtml("<p style='color: #000000; background-color: #ffcc00'>" + subtitle + "</p>"));
            }
        } else {
            actionBar.setSubtitle("");
        }
    }


    public final void handleError(final int resultCode) {
        handleError(resultCode, false);
    }


    /**
     * Negative codes are logged at info level as OK results and all others at error level.
     * Example: in the non-Oegv case, handleError(5) becomes handleError(5, 5, false, false); on
     * Oegv it becomes handleError(5, 0, true, false).
     */
    public final void handleError(final int resultCode, final boolean addSLCommand) {
        if (resultCode < 0) {
            LOGGER.info("handleError return OK with resultCode=" + resultCode);
        } else {
            LOGGER.error("handleError with resultCode=" + resultCode);
        }

        if (ThemeUtil.isOegv(this)) {
            handleError(resultCode, DEFAULT_INNER_RESULT_CODE, DEFAULT_INNER_RESULT_HANDLED, addSLCommand);
        } else {
            handleError(resultCode, resultCode, false, addSLCommand);
        }
    }


    public final void handleError(final int resultCode, final int innerResultCode, final boolean handled) {
        handleError(resultCode, innerResultCode, handled, false);
    }


    /**
     * Base version only logs; every numeric error path ends here unless a subclass overrides it.
     */
    public void handleError(int resultCode, int innerResultCode, boolean handled, boolean isSL2Command) {
        LOGGER.error("not implemented");
    }


    public final void handleError(final Status status) {
        handleError(status, false);
    }


    public void handleError(final Status status, boolean isSL2Command) {
        LOGGER.error("not implemented");
    }


    /**
     * Returns the current fragment's onBackPressed answer, or false when no DefaultFragment is
     * current.
     */
    public boolean navigateBack() {
        final DefaultFragment currentDefaultFragment = FragmentUtil.getCurrentDefaultFragment(this);
        if (currentDefaultFragment != null) {
            return currentDefaultFragment.onBackPressed();
        }

        return false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first, then the result is forwarded to the current fragment, if there is one.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final DefaultFragment currentDefaultFragment = FragmentUtil.getCurrentDefaultFragment(this);
        if (currentDefaultFragment != null) {
            currentDefaultFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public void successfulSignature() {

    }

    /**
     * Re-reads the server and re-applies the current title so the subtitle matches the new server.
     */
    public void updateActivationState() {
        LOGGER.info("updateActivationState");
        server = PreferenceData.getServer(this);
        setTitle(getTitle());
    }


    public void goToSettings() {
        LOGGER.error("goToSettings not implemented");
    }

    public void goToStartFragment() {
        LOGGER.error("goToStartFragment not implemented");
    }

    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentView = getCurrentFocus();
            // With nothing focused, a new unattached View stands in so getWindowToken has a
            // receiver. Any exception is logged and swallowed.
            if (currentView == null) {
                currentView = new View(this);
            }
            inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        } catch (Exception e) {
            LOGGER.error("exception in hideKeyboard", e);
        }
    }


}
