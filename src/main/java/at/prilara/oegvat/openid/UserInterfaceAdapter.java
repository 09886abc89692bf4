/*
 * Declares the screens the OpenID strategies need: user consent and mandate selection, each
 * reporting the choice or a cancel through its callback. It also lets a strategy hide the consent
 * screen and cancel biometric authentication.
 */
package at.prilara.oegvat.openid;

public interface UserInterfaceAdapter {

    void showUserConsent(EidProcessDto eidProcessDto, ConsentAcceptCallback callback, CancelCallback cancelCallback);

    void showMandateSelection(EidProcessDto eidProcessDto, PerformActionCallback callback, CancelCallback cancelCallback);

    void cancelBiometricAuth(EidOpenIdProcessStrategy.ResumeCallback resumeCallback);

    void hideUserConsent();

    interface ConsentAcceptCallback {
        /**
         * Carries both choices made on the consent screen.
         */
        void accept(boolean storeConsent, boolean useMandate);
    }


    interface PerformActionCallback {
        void performAction(EidProcessAction eidProcessAction);
    }

    interface CancelCallback {
        void cancel();
    }
}
