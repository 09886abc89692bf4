package at.prilara.common;

@Deprecated
public interface AppCertVerificationCallback {
    /**
     * Called when the app signing certificate is successfully verified.
     */
    void onSuccess();

    /**
     * Called when there is an error during the verification process.
     *
     * @param error A description of the error.
     */
    void onError(String error);
}
