package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.RequestTanFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity creates a mobile signature of SL1.
 */
public class SL1Activity extends BaseOegvActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(SL1Activity.class);

    /**
     * Starts the SL1Activity
     *
     * @param savedInstanceState contain previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("Create SL1Activity");
        LOGGER.debug(SystemInfo.getInfoOegv(this));
        super.onCreate(savedInstanceState);

        // Started on every creation, before the activation check, so each launch begins a new
        // session window.
        SessionTimer.Instance().startTime();

        boolean activated =  PreferenceData.isActivated(this);
        if (!activated) {
            // An unregistered device cannot sign. Code 6 ends the activity before any fragment is
            // added.
            handleError(6);
            return;
        }

        buttonLabelId = getIntent().getIntExtra(Parameter.BUTTON_LABEL_ID, 0); //if no button label id is set, 0 will be used
        helpTextId = getIntent().getIntExtra(Parameter.HELP_TEXT_ID, 0); //if no help text id is set, 0 will be used

        // Set before RequestTanFragment is attached, so anything reading the flag during that
        // fragment's setup already sees true.
        isSL1Activity = true;

        FragmentUtil.replaceFragment(this, RequestTanFragment.class);
    }
}
