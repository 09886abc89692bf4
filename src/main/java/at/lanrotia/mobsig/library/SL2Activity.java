package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.SL2ActivityFunctions;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity creates a mobile signature of SL2.
 */
public class SL2Activity extends BaseOegvActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(SL2Activity.class);

    /**
     * Starts the SL2Activity
     *
     * @param savedInstanceState contain previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("Create SL2Activity");
        LOGGER.debug(SystemInfo.getInfoOegv(this));
        super.onCreate(savedInstanceState);

        // Started before the intent checks, so the timer also runs on the failure path.
        SessionTimer.Instance().startTime();

        //Read values from intent and evaluate them. For false values return from SL2Activity
        boolean success = SL2ActivityFunctions.readIntentDataAndChecks(this, getIntent());
        if (!success) {
            // On failure no initial fragment is shown and nothing else is set up here.
            return;
        }

        SL2ActivityFunctions.gotoInitialFragment(this);
    }
}
