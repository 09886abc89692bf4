/*
 * Adds a default uncaught-exception handler shared across all instances of this activity. It
 * overrides the numeric and Status error handlers so each outcome becomes a fragment swap through
 * FragmentUtil, a message from ErrorMsgFragment, or a jump to the start fragment. pinRequired
 * combines the authentication state in AppData with the two PIN preferences.
 */
package at.lanrotia.mobsig.library.activity;

import android.app.Activity;
import android.os.Bundle;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.ErrorMsgFragment;
import at.lanrotia.mobsig.library.fragments.LoadSignerDataFragment;
import at.lanrotia.mobsig.library.fragments.SignNoTanFragment;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.util.LanroTiaUncaughtExceptionHandler;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseLanroTiaActivity extends BaseAppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseLanroTiaActivity.class);
    /**
     * Static, so one handler exists per process; each onCreate points it at the newest activity.
     */
    private static LanroTiaUncaughtExceptionHandler unCaughtExceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);

        if( unCaughtExceptionHandler == null) {
            unCaughtExceptionHandler = new LanroTiaUncaughtExceptionHandler(this);
        } else {
            unCaughtExceptionHandler.setActivity(this);
        }

        // Reinstalled only when another handler has replaced it, so repeated creates do not
        // register it twice.
        if( Thread.getDefaultUncaughtExceptionHandler() != unCaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(unCaughtExceptionHandler);
        }

    }

    @Override
    public void handleError(int resultCode, int innerResultCode, boolean handled, boolean addSLCommand) {
        // Activity.RESULT_OK is -1; only that code is logged at info level.
        if( Activity.RESULT_OK == resultCode ) {
            LOGGER.info("handleError with resultCode=OK, innerResultCode=" + innerResultCode + ", handled=" + handled + ", isSL2Command=" + addSLCommand);
        } else {
            LOGGER.error("handleError with resultCode=" + resultCode + ", innerResultCode=" +  innerResultCode + ", handled="  + handled + ", isSL2Command="  + addSLCommand);
        }

        // A handled result skips the switch entirely. The two-argument base handleError passes
        // handled=true whenever ThemeUtil.isOegv is true, so in that case every code lands on
        // SignNoTanFragment.
        if( handled) {
            FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
            return;
        }

        switch (resultCode) {

            // These codes (including -1, RESULT_OK) go straight to the no-TAN screen without extra
            // logging.
            case -3:
            case -2:
            case -1:
            case 2:
            case 7:
                FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                break;
            case 5: // canceled
                LOGGER.error( "CANCELED - go to start hell/no tan");
                FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                break;
            case 9: // unknown server
                LOGGER.error( "UNKNOWN_SERVER");
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;

            case 4: // unsupported device
                LOGGER.error( "UNSUPPORTED_DEVICE");
                ErrorMsgFragment.showUserMessage(this, R.string.error_not_supported);
                break;
            case 6: // not registered
                LOGGER.error( "NOT_REGISTERED");
                goToStartFragment();
                break;
            // Logs the same label as code 6 but shows the generic error instead of returning to
            // the start fragment.
            case 11:
                LOGGER.error( "NOT_REGISTERED");
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;

            case 3: // no network
                LOGGER.error( "NO_NETWORK");
                ErrorMsgFragment.showUserMessage(this, R.string.error_network);
                break;
            case 8: // key invalidated
                LOGGER.error( "KEY_INVALIDATED");
                // Built by hand rather than via showUserMessage so the message screen can offer a
                // button to settings.
                ErrorMsgFragment keyInvalidatedFragment = new ErrorMsgFragment();
                keyInvalidatedFragment.setMessage(R.string.error_key_invalidated);
                keyInvalidatedFragment.setButtonToSettings(true);
                FragmentUtil.replaceFragment(this, keyInvalidatedFragment);
                break;

            case 13: // key deleted
                LOGGER.error("KEY_DELETED");
                // Differs from code 8 by using setNextToSettings rather than setButtonToSettings.
                ErrorMsgFragment keyDeletedFragment = new ErrorMsgFragment();
                keyDeletedFragment.setMessage(R.string.error_key_deleted);
                keyDeletedFragment.setNextToSettings(true);
                FragmentUtil.replaceFragment(this, keyDeletedFragment);
                break;
            case 10: // no SL20 key
                LOGGER.error( "NO_SL20_KEY");
                ErrorMsgFragment.showUserMessage(this, R.string.error_no_sl2_key);
                break;
            case -4: // certificate issue at work
                ErrorMsgFragment.showUserMessage(this, R.string.error_certificate_issue_at_work);
                break;
            case 12: // activation code expired
                LOGGER.info( "ACTIVATION_CODE_EXPIRED - register step 1");
                goToStartFragment();
                break;
            case 14: // server message
                LOGGER.error( "SERVER_MESSAGE");
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;

            case 15: // contract not accepted, VDA not activated
                LOGGER.error( "CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED");
                FragmentUtil.replaceFragment(this, EIDGetStatusFragment.class);
                break;

            case -5: // upgraded to eID
                LOGGER.info( "OK_UPGRADED_TO_EID");
                FragmentUtil.replaceFragment(this, LoadSignerDataFragment.class);
                break;

            // Any unlisted code, such as 0, 1 or 16, falls back to the generic error message.
            default:
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
        }
    }



    @Override
    public void handleError(Status status, boolean addSLCommand) {
        LOGGER.error("handleError with status=" + status + ", addSLCommand="  + addSLCommand);

        switch (status) {

            case PIN_REQUIRED:
                // go to start fragment
                goToStartFragment();
                break;

            case ERROR_WITH_USER_MESSAGE:
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;

            case NETWORK_ERROR:
                ErrorMsgFragment.showUserMessage(this, R.string.error_network);
                break;

            case OK:
                FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                break;

            default:
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
        }
    }

    /**
     * Returns false whenever AppData reports an authenticated session. Otherwise it returns true
     * if either the app-PIN preference or a stored PIN is present. Example: unauthenticated, app
     * PIN not needed, PIN set gives true; unauthenticated with neither gives false.
     */
    public boolean pinRequired() {

        LOGGER.debug("BaseLanroTiaActivity pinRequired");
        boolean result = false;
        boolean isUnauthenticated = AppData.getInstance().isUnauthenticated();
        if( !isUnauthenticated) {
            LOGGER.debug("is authenticated");
            result = false;
        } else {
            if( UserPreferences.isAppPinNeeded(this)) {
                LOGGER.debug("isAppPinNeeded = true");
                result = true;
            } else if( PreferenceData.isPinSet(this)) {
                LOGGER.debug("isPinSet = true");
                result = true;
            } else {
                result = false;
                LOGGER.debug("no pin condition");

            }
        }
        LOGGER.debug("pinRequired " + result);
        return result;
    }

    @Override
    public void updateActivationState() {
        // Adds nothing beyond the base refresh of the server and title.
        super.updateActivationState();
    }

}
