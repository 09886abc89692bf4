/*
 * Activity that starts registration of a new mobile signature and picks its first screen. onCreate
 * starts the session timer, refuses a device that is already activated, and resumes a pending eID
 * registration when its flag is set. It then checks that the device can do SL2 or, under a
 * non-Oegv theme, passes the device-security and authentication check. Only after that does it
 * clear all stored preferences and copy the server and API key from the intent into PreferenceData
 * before showing the first registration step. Missing or invalid intent values end the activity
 * through handleError with code 11.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.RegisterStep1Fragment;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity allows to register a new mobile signature.
 */
public class RegistrationActivity extends BaseOegvActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationActivity.class);

    /**
     * Starts the RegistrationActivity
     *
     * @param savedInstanceState contain previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.info("Create RegistrationActivity");
        LOGGER.debug(SystemInfo.getInfoOegv(this));
        super.onCreate(savedInstanceState);

        SessionTimer.Instance().startTime();
        testMode = PreferenceData.getTestMode(this);

        //get helptext id if provided, else set 0
        helpTextId = getIntent().getIntExtra(Parameter.HELP_TEXT_ID, 0);

        boolean activated = PreferenceData.isActivated(this);
        if (activated) {
            handleError(2);
            return;
        }

        // This check runs before the SL2 check and before the preferences are cleared, so a
        // pending eID registration keeps its stored data.
        if (PreferenceData.hasEidFlag(this)) {
            //check for EID registration flag
            LOGGER.info("RegistrationActivity has Eid Flag");
            FragmentUtil.replaceFragment(this, EIDGetStatusFragment.class);
            return;
        }

        //check if SL2 is possible on this device
        boolean sl20possible = SystemInfo.sl20possible(this);
        if (!sl20possible) {
            if (ThemeUtil.isOegv(this)) {
                handleError(4);
                return;
            } else {
                boolean deviceSecure = SystemInfo.deviceSecure(this);
                // Without SL2, a non-Oegv theme still proceeds if the device is secure or the app
                // data is not marked unauthenticated. Error 4 is raised only when both conditions
                // fail.
                if (!deviceSecure && AppData.getInstance().isUnauthenticated()) {
                    handleError(4);
                    return;
                }
            }
        }

        LOGGER.debug("Start initializing");

        // Clearing happens before the server and API key are written, so those values come only
        // from this intent.
        PreferenceData.clear(this);

        //get server
        if (!setServerFromIntent()) {
            handleError(11);
            return;
        }

        //get init parameter
        if (!initParameter()) {
            handleError(11);
            return;
        }

        FragmentUtil.replaceFragment(this, new RegisterStep1Fragment());
    }

    /**
     * Only the API key decides the result. A missing host app id falls back to a fixed
     * placeholder, and a missing friendly name falls back to the one reported by SystemInfo.
     */
    private boolean initParameter() {
        boolean success = false;

        //get API Key
        String apiKey = getIntent().getStringExtra(Parameter.API_KEY);
        if ((apiKey != null && !apiKey.isEmpty())) {
            success = true;
            PreferenceData.setApiKey(this, apiKey);
        } else {
            success = false;
            LOGGER.error("Missing API key");
        }

        //get Host App Id
        hostAppId = getIntent().getStringExtra(Parameter.HOST_APP_ID);
        if (hostAppId == null || hostAppId.isEmpty()) {
            hostAppId = "NO_HOST_APP_ID";
        }


        //get Device Friendly Name
        deviceFriendlyName = getIntent().getStringExtra(Parameter.DEVICE_FRIENDLY_NAME);
        if (deviceFriendlyName == null || deviceFriendlyName.isEmpty()) {
            deviceFriendlyName = SystemInfo.getDeviceFriendlyName();
        }

        return success;
    }

    /**
     * Accepts exactly four server names and copies each unchanged into the server field. Any other
     * value, or a missing extra, returns false and stores nothing. For example, "automatic" is
     * stored as is, while an unlisted host is logged and rejected.
     */
    private boolean setServerFromIntent() {
        boolean success = false;
        String serverParam = getIntent().getStringExtra(Parameter.SERVER);
        if (serverParam != null) {
            switch (serverParam) {
                case "test1.a-trust.at":
                    server = "test1.a-trust.at";
                    success = true;
                    break;
                case "hs-abnahme.a-trust.at":
                    server = "hs-abnahme.a-trust.at";
                    success = true;
                    break;
                case "handy-signatur.at":
                    server = "handy-signatur.at";
                    success = true;
                    break;
                case "automatic":
                    server = "automatic";
                    success = true;
                    break;
                default:
                    LOGGER.error("Unknown server");
                    break;
            }
        }

        if (success) {
            PreferenceData.setServer(this, server);
        }
        return success;
    }
}
