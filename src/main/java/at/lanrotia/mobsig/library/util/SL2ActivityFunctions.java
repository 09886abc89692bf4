/*
 * Helpers for a second-layer (SL2) activity. readIntentDataAndChecks copies the caller's return
 * URL and extras into fields of the activity. It then checks, in this order, that the library is
 * activated, that SL2 is supported and that a second-factor key exists. At the first failure it
 * calls handleError and returns false. gotoInitialFragment opens GetSignerInfoFragment when the
 * stored phone number is empty and SL2Step1Task otherwise.
 */
package at.lanrotia.mobsig.library.util;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.fragments.GetSignerInfoFragment;
import at.lanrotia.mobsig.library.fragments.SL2Step1Task;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2ActivityFunctions {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2ActivityFunctions.class);

    public static void gotoInitialFragment(BaseAppCompatActivity activity) {
        String phoneNumber = PreferenceData.getLastPhoneNumber(activity);
        if (phoneNumber.isEmpty()) {
            FragmentUtil.replaceFragment(activity, GetSignerInfoFragment.class);
        } else {
            FragmentUtil.replaceFragment(activity, SL2Step1Task.class);
        }
    }

    public static boolean readIntentDataAndChecks(BaseAppCompatActivity activity, Intent intent) {
        // read data from command
        activity.slIPCReturnUrl = SLCommand.parseSlIPCReturnUrl(intent);

        // Caller ExtraData
        activity.appName = intent.getStringExtra("appName");
        // These fields, like the return URL and app name above, are set before any check runs, so
        // they are filled even when the method returns false.
        activity.appSignature = intent.getStringExtra("appSignaturePubKey");
        // Missing int extras default to 0.
        activity.helpTextId = intent.getIntExtra("HelpTextId", 0);
        activity.buttonLabelId = intent.getIntExtra("ButtonLabelId", 0);

        // check if Library status is valid
        if (!PreferenceData.isActivated(activity)) {
            activity.handleError(6);
            return false;
        }

        // SecondLayer supported?
        if (!MobSigLibraryInfo.isSL2Supported(activity)) {
            activity.handleError(10);
            return false;
        }

        // personal 2nd factor key exists?
        if (!KeystoreUtil.hasSecondFactorKey()) {
            // Uses the same error code as the activation check above, so handleError receives the
            // same value for both failures.
            activity.handleError(6);
            return false;
        }

        // get caller identification information
        if (Build.VERSION.SDK_INT >= 23) {
            // getCallingActivity returns null unless the activity was started for a result, and
            // getReferrer can also return null. In either case the matching field keeps whatever
            // value it had.
            ComponentName componentName = activity.getCallingActivity();
            if (componentName != null) {
                activity.packageName = componentName.getPackageName();
                LOGGER.debug("Got calling activity: " + activity.packageName);
            }
            Uri referrerUri = activity.getReferrer();
            if (referrerUri != null) {
                activity.referrerUri = referrerUri.toString();
                LOGGER.debug("Got referrer: " + activity.referrerUri);
            }
        } else {
            // Below API 23, both fields are set to empty strings instead of being left unchanged.
            activity.packageName = "";
            activity.referrerUri = "";
        }
        return true;
    }
}
