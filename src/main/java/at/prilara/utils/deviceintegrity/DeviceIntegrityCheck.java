/*
 * Runs two device checks and turns a failing result into a DeviceIntegrityException: a root check
 * through the RootBeer library and a boot-state check through AttestationHelper. Before throwing,
 * each check can show the non-cancelable RootDetectedAlertDialogFragment through the supplied
 * FragmentShowDelegate under one shared tag. Both entry points run the root check before the
 * boot-state check, so a rooted device fails before any attestation key is created.
 */
package at.prilara.utils.deviceintegrity;

import android.content.Context;

import at.prilara.common.exception.detail.DeviceIntegrityException;
import at.prilara.utils.FragmentShowDelegate;

import com.scottyab.rootbeer.RootBeer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to check for integrity of android operating system
 */
public class DeviceIntegrityCheck {

    /**
     * logger
     */
    public final static Logger logger = LoggerFactory.getLogger(DeviceIntegrityCheck.class);

    /**
     * Name of dialog tag for {@link RootDetectedAlertDialogFragment RootDetectedAlertDialogFragment}
     */
    public static final String rootDialogTag = RootDetectedAlertDialogFragment.class.getName();
    public RootBeer rootBeer;
    public AttestationHelper attestationHelper;
    public FragmentShowDelegate fragmentShowDelegate;

    /**
     * RootBeer logging is switched off. fragmentShowDelegate may be null, in which case failures
     * still throw but no dialog is shown.
     */
    public DeviceIntegrityCheck(Context context, FragmentShowDelegate fragmentShowDelegate) {
        rootBeer = new RootBeer(context);
        rootBeer.setLogging(false);

        attestationHelper = new AttestationHelper();

        this.fragmentShowDelegate = fragmentShowDelegate;
    }

    /**
     * Check if boot state is verified
     *
     * @throws DeviceIntegrityException if boot state is not verified
     */
    public final void checkBootloader(boolean showBlockDialog) throws DeviceIntegrityException {
        // Key creation runs on every call. If it fails, including on any API level below N, the
        // check passes silently instead of throwing.
        boolean keyCreation = attestationHelper.createKey();
        if(!keyCreation) {
            logger.warn("bootloaderCheck: Key creation for attestation check failed");
            return;
        }

        AttestationHelper.BootState bootState = attestationHelper.getBootState();
        // NOT_ATTESTED also passes, so a keystore yielding no readable attestation data does not
        // block. SELF_SIGNED, UNVERIFIED, FAILED and OTHER fall through to the failure path.
        if(bootState == AttestationHelper.BootState.VERIFIED || bootState == AttestationHelper.BootState.NOT_ATTESTED) {
            logger.debug("bootloaderCheck: Boot state is okay: " + bootState.name());
            return;
        }

        logger.error("bootloaderCheck: Boot state is not verified");

        // The dialog is requested before throwing, and the exception is thrown whether or not a
        // dialog was shown.
        if(showBlockDialog && fragmentShowDelegate != null) {
            RootDetectedAlertDialogFragment rootDetectedAlertDialogFragment = RootDetectedAlertDialogFragment.newInstance();
            fragmentShowDelegate.showFragment(rootDetectedAlertDialogFragment, rootDialogTag, false);
        }

        throw new DeviceIntegrityException();
    }

    /**
     * Check if device is rooted
     *
     * @throws DeviceIntegrityException if device is rooted
     */
    public final void checkRoot(boolean showBlockDialog) throws DeviceIntegrityException {
        if(!rootBeer.isRooted()) {
            logger.debug("rootCheck: Device is not rooted");
            return;
        }

        logger.error("rootCheck: Device is rooted");

        if(showBlockDialog && fragmentShowDelegate != null) {
            RootDetectedAlertDialogFragment rootDetectedAlertDialogFragment = RootDetectedAlertDialogFragment.newInstance();
            fragmentShowDelegate.showFragment(rootDetectedAlertDialogFragment, rootDialogTag, false);
        }

        throw new DeviceIntegrityException();
    }

    /**
     * Run device integrity check with dialog for user
     */
    public void checkIntegrity() throws DeviceIntegrityException {
        // Either call throws on failure, so the boot-state check is skipped once the root check
        // has failed.
        checkRoot(true);
        checkBootloader(true);
    }

    /**
     * Run device integrity check without dialog for user
     */
    public void checkIntegrityForceCheck() throws DeviceIntegrityException {
        checkRoot(false);
        checkBootloader(false);
    }
}
