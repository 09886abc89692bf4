/*
 * Bridges the eID login flow to Android dialogs by pushing consent, biometric and mandate
 * fragments through a FragmentDelegate. Every public entry point only creates a Handler on the
 * context's main looper and posts the real work, so the fragment changes run on the UI thread and
 * the caller returns at once. The consent fragment is always stored under the tag
 * "AndroidDialogEidUiFragment". hideUserConsent and cancelBiometricAuth later find it or pop back
 * to it by that tag, so the tag must stay the same in all three places.
 */
package at.prilara.oegvat.openid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;

import at.prilara.utils.FragmentDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidDialogEidUiAdapter implements UserInterfaceAdapter {

    public final static Logger logger = LoggerFactory.getLogger(AndroidDialogEidUiAdapter.class);
    public final Context context;
    public final FragmentDelegate fragmentDelegate;

    public AndroidDialogEidUiAdapter(final Context context, final FragmentDelegate fragmentDelegate) {
        this.context = context;
        this.fragmentDelegate = fragmentDelegate;
    }


    @Override
    public void showUserConsent(
            final EidProcessDto processDto,
            final ConsentAcceptCallback acceptCallback,
            final CancelCallback cancelCallback) {

        // When the "userConsentStored" option is active, the BiometricFragment is pushed on top of
        // the consent dialog at once. Otherwise only the consent dialog is shown, and the user
        // reaches the BiometricFragment through its login button.
        boolean silentLogin = processDto.hasUiOptionActivated("userConsentStored");

        if (silentLogin)
            postShowUserConsent(processDto, acceptCallback, cancelCallback, true);
        else // no use of BiometricPrompt but intermediate consent dialog
            postShowUserConsent(processDto, acceptCallback, cancelCallback, false);

    }

    @Override
    public void hideUserConsent() {
        // A new Handler is built per call, so the fragment work runs on the main thread. Posted
        // tasks run in posting order on that looper, so a hide posted after a show runs after it.
        final Handler handler = new Handler(context.getMainLooper());
        handler.post(this::hideConsentFragment);
    }

    @Override
    public void cancelBiometricAuth(EidOpenIdProcessStrategy.ResumeCallback resumeState) {
        final Handler handler = new Handler(context.getMainLooper());
        // The resume state has to reach the consent fragment before the back stack is popped.
        // Otherwise the consent fragment would have no resume state to pass on at its next login.
        handler.post(() -> applyResumeState(resumeState));
    }

    @Override
    public void showMandateSelection(
            final EidProcessDto processDto,
            final PerformActionCallback performActionCallback,
            final CancelCallback cancelCallback) {

        final Handler handler = new Handler(context.getMainLooper());
        handler.post(() -> showMandateFragment(processDto, performActionCallback, cancelCallback));
    }

    /** Show consent fragment and, if requested, the biometric prompt; must happen on main thread. */
    private void showConsentFragments(
            final EidProcessDto processDto,
            final ConsentAcceptCallback acceptCallback,
            final CancelCallback cancelCallback,
            final boolean showBiometricPrompt) {

        logger.debug("showUserConsent");

        // dialog with intermediate explanation
        final AndroidDialogEidUiFragment consentFragment = AndroidDialogEidUiFragment.newInstance(
                processDto, acceptCallback, cancelCallback, fragmentDelegate);


        // The tag given here is the one that hideConsentFragment and applyResumeState use later to
        // find this fragment.
        fragmentDelegate.showFragment(consentFragment, "AndroidDialogEidUiFragment", true);

        // in case user has already declared consent, BiometricPrompt fragment is active now, too.
        if (showBiometricPrompt) {
            // The two-argument factory sets storeConsent to true and no resume state. As soon as
            // its view is created, this fragment calls acceptCallback.accept(true, false).
            final BiometricFragment biometricFragment = BiometricFragment.newInstance(processDto, acceptCallback);

            fragmentDelegate.showFragment(biometricFragment, "BiometricFragment", true);
        }

    }

    /** Dispatch to UI thread and show. */
    public final void postShowUserConsent(
            final EidProcessDto processDto,
            final ConsentAcceptCallback acceptCallback,
            final CancelCallback cancelCallback,
            final boolean showBiometricPrompt) {
        final Handler handler = new Handler(context.getMainLooper());
        handler.post(() -> showConsentFragments(processDto, acceptCallback, cancelCallback, showBiometricPrompt));
    }

    /** Hide consent fragment, must happen on main thread. */
    private void hideConsentFragment() {
        logger.debug("hideUserConsent");

        try {
            // this pops the UiFragment, giving up its dialog-ness
            fragmentDelegate.popBackStack("AndroidDialogEidUiFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (final Exception e) { // FragmentManager exceptions
            logger.warn("hideUserConsent: Ignore exception on popBackStack()", e);
        }
    }


    /** Apply resume state to fragment, popBackStack, must happen on main thread. */
    private void applyResumeState(EidOpenIdProcessStrategy.ResumeCallback resumeState) {
        logger.debug("cancelBiometricAuth");
        try {
            // The fragment under this tag is assumed to be an AndroidDialogEidUiFragment, because
            // only that class is shown with this tag. A null result skips setting the resume
            // state, but the pop below still runs.
            Fragment fragment = fragmentDelegate.getFragment("AndroidDialogEidUiFragment");
            if (fragment != null) {
                ((AndroidDialogEidUiFragment) fragment).setResumeState(resumeState);
            }
            // Flag 0 pops only the entries above the tagged one. The BiometricFragment is removed
            // while the consent dialog stays, so the user can press login again; that press
            // forwards the stored resume state.
            fragmentDelegate.popBackStack("AndroidDialogEidUiFragment", 0);
        } catch (final Exception e) { // FragmentManager exceptions
            logger.warn("cancelBiometricAuth: Ignore exception when setting resume state", e);
        }
    }


    /** Show mandate selection fragment, must happen on main thread. */
    private void showMandateFragment(
            final EidProcessDto processDto,
            final PerformActionCallback performActionCallback,
            final CancelCallback cancelCallback) {

        logger.debug("showMandateSelection");

        // dialog with intermediate explanation
        final AndroidDialogEidUiFragment consentFragment = AndroidDialogEidUiFragment.newInstance(
                processDto, performActionCallback, cancelCallback, fragmentDelegate);


        // The mandate dialog reuses the consent fragment class through its PerformActionCallback
        // factory, which leaves consentCallback null.
        fragmentDelegate
                .showFragment(consentFragment, "AndroidDialogEidUiFragment", false);
    }

}
