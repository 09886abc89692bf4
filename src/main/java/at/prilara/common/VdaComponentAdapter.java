package at.prilara.common;

import android.content.Intent;

import java.util.Date;

import org.json.JSONObject;

/**
 * Interface for VDA component interaction.
 *
 * <p>This interface provides a common API for interacting with an externally installed VDA component,
 * supporting both classic (App-to-App) and push-based methods for communication.
 *
 * <p>It handles methods for activating, deactivating, and retrieving status information about the component,
 * as well as handling signature requests and contract information.
 */
public interface VdaComponentAdapter {

    // region VDA Component Activation and Deactivation

    /**
     * Activates the VDA component using the deprecated method of specifying the help text.
     *
     * @param vdaEnvironment The VDA environment name (P, Q, T or A).
     * @param vdaHelpText The help text used for user guidance during the process.
     * @param ipcCallback The callback to handle IPC (Inter-Process Communication) responses.
     * @param success The callback to indicate a successful activation.
     * @deprecated Use {@link #activate(String, VdaHelpTextHolder, IpcCallback, Success)} instead.
     */
    @Deprecated
    void activate(String vdaEnvironment, VdaHelpText vdaHelpText, IpcCallback ipcCallback, Success success);

    /**
     * Activates the VDA component using the preferred method of specifying help text through a holder.
     *
     * @param vdaEnvironment The VDA environment name (P, Q, T or A).
     * @param vdaHelpTextHolder The holder containing the help text to use for user guidance.
     * @param ipcCallback The callback to handle IPC responses.
     * @param success The callback for a successful activation.
     */
    default void activate(String vdaEnvironment, VdaHelpTextHolder vdaHelpTextHolder, IpcCallback ipcCallback, Success success) {
        activate(vdaEnvironment, VdaHelpText.parse(vdaHelpTextHolder.getValue(), VdaHelpText.DEFAULT), ipcCallback, success);
    }

    /**
     * Deactivates the VDA component.
     *
     * @param ipcCallback The callback to handle IPC responses.
     * @param success The callback to indicate a successful deactivation.
     */
    void deactivate(IpcCallback ipcCallback, Success success);

    /**
     * Sets the push ID for the component, which is used for push-based communication.
     *
     * @param pushId The push ID to be set for the component.
     */
    void setPushId(String pushId);

    /**
     * This method activates or deactivates the push.
     *
     * @param activate if True, the app will be activated for push notifications. If False it will be deactivated for push notifications.
     * @param pushActivationCallback callback for success or error of the push activation
     */
    void activatePush(boolean activate, PushActivationCallback pushActivationCallback);

    // endregion

    // region VDA Status and Contract Information

    /**
     * Queries the status of the VDA component.
     *
     * @param statusListener The listener to receive status updates.
     */
    void queryVdaStatus(StatusListener statusListener);

    /**
     * Checks if the VDA component is activated.
     *
     * @return True if the component is activated, false otherwise.
     */
    boolean isVdaActivated();

    /**
     * Checks if the device is currently supported by the VDA component.
     *
     * @return True if the device is supported, false otherwise.
     */
    boolean isDeviceSupported();

    /**
     * Retrieves information about the VDA contract associated with the user.
     *
     * @param callback The callback to handle the contract information.
     * @deprecated Use {@link #getVdaContractInfoV4(ContractInfoCallbackV4)} instead.
     */
    @Deprecated
    void getVdaContractInfo(ContractInfoCallback callback);

    /**
     * Retrieves information about the VDA contract associated with the user using the deprecated ContractInfoCallbackV3.
     *
     * @param callback The callback to handle the contract information.
     * @deprecated Use {@link #getVdaContractInfoV4(ContractInfoCallbackV4)} instead.
     */
    @Deprecated
    default void getVdaContractInfoV3(ContractInfoCallbackV3 callback) {
        getVdaContractInfo((vdaProfileStatus, firstName, lastName, serialNumber, isSerialNumberSet, validTo) -> callback.success(-1, vdaProfileStatus, firstName, lastName, serialNumber, isSerialNumberSet, validTo, false, "username", "serialNumber", "serialNumberHex"));
    }

    /**
     * Retrieves information about the VDA contract associated with the user using the deprecated ContractInfoCallbackV2.
     *
     * @param callback The callback to handle the contract information.
     * @deprecated Use {@link #getVdaContractInfoV4(ContractInfoCallbackV4)} instead.
     */
    @Deprecated
    default void getVdaContractInfoV2(ContractInfoCallbackV2 callback) {
        getVdaContractInfo((vdaProfileStatus, firstName, lastName, serialNumber, isSerialNumberSet, validTo) -> callback.success(vdaProfileStatus, firstName, lastName, serialNumber, isSerialNumberSet, validTo, false));
    }

    /**
     * Retrieves information about the VDA contract associated with the user using the ContractInfoCallbackV4.
     *
     * @param callback The callback to handle the contract information.
     */
    default void getVdaContractInfoV4(ContractInfoCallbackV4 callback) {
        getVdaContractInfo((vdaProfileStatus, firstName, lastName, serialNumber, isSerialNumberSet, validTo) -> callback.success(-1, vdaProfileStatus, firstName, lastName, serialNumber, isSerialNumberSet, validTo, false, "username", "serialNumber", "serialNumberHex", true));
    }

    // endregion

    // region Signature and Redirection

    /**
     * Shows the signature screen using the deprecated method of specifying the help text.
     *
     * @param vdaHelpText The help text to guide the user during the signature process.
     * @param ipcCallback The callback to handle IPC responses.
     * @deprecated Use {@link #showSignatureScreen(VdaHelpTextHolder, IpcCallback)} instead.
     */
    @Deprecated
    void showSignatureScreen(VdaHelpText vdaHelpText, IpcCallback ipcCallback);

    /**
     * Shows the signature screen using the preferred method of specifying the help text through a holder.
     *
     * @param vdaHelpTextHolder The holder containing the help text for the signature screen.
     * @param ipcCallback The callback to handle IPC responses.
     */
    default void showSignatureScreen(VdaHelpTextHolder vdaHelpTextHolder, IpcCallback ipcCallback) {
        showSignatureScreen(VdaHelpText.parse(vdaHelpTextHolder.getValue(), VdaHelpText.DEFAULT), ipcCallback);
    }

    /**
     * Deletes the VDA certificates silently. This process is executed without user interaction.
     */
    void destroySilently();

    /**
     * @param otp         one-time password, left out when blank
     * @param requestBindingCertificate ask the reset screen for the binding certificate
     * @param ipcCallback The service callback
     */
    default void resetPassword(boolean requestBindingCertificate, String otp, IpcCallback ipcCallback) {
        // no-op by default
    }

    /**
     * Checks if the given URL is allowed to be redirected.
     *
     * @param redirectUrl The redirect URL to be checked.
     * @param allowExtended Whether extended redirection is allowed.
     * @return True if the redirect URL is acceptable, false otherwise.
     */
    boolean acceptRedirect(String redirectUrl, boolean allowExtended);

    /**
     * Calls the VDA component using the deprecated method of specifying the signature button label and help text.
     *
     * @param slCommandProcessor The processor that handles the command results.
     * @param ipcCallback The callback to handle IPC responses.
     * @param url The URL to interact with.
     * @param jsonData The JSON data to send with the request.
     * @param signatureButtonLabel The label for the signature button.
     * @param vdaHelpText The help text to guide the user.
     * @deprecated Use {@link #callVdaComponent(SlCommandProcessor, VdaClientIpcCallback, String, JSONObject, SignatureButtonLabelHolder, VdaHelpTextHolder)} instead.
     */
    @Deprecated
    void callVdaComponent(SlCommandProcessor slCommandProcessor, VdaClientIpcCallback ipcCallback, String url, JSONObject jsonData, SignatureButtonLabel signatureButtonLabel, VdaHelpText vdaHelpText);

    /**
     * Calls the VDA component using the preferred method of specifying the signature button label and help text through holders.
     *
     * @param slCommandProcessor The processor that handles the command results.
     * @param ipcCallback The callback to handle IPC responses.
     * @param url The URL to interact with.
     * @param jsonData The JSON data to send with the request.
     * @param signatureButtonLabelHolder The holder containing the label for the signature button.
     * @param vdaHelpTextHolder The holder containing the help text.
     */
    default void callVdaComponent(SlCommandProcessor slCommandProcessor, VdaClientIpcCallback ipcCallback, String url, JSONObject jsonData, SignatureButtonLabelHolder signatureButtonLabelHolder, VdaHelpTextHolder vdaHelpTextHolder) {
        callVdaComponent(slCommandProcessor, ipcCallback, url, jsonData, SignatureButtonLabel.parse(signatureButtonLabelHolder.getValue(), SignatureButtonLabel.SIGN), VdaHelpText.parse(vdaHelpTextHolder.getValue(), VdaHelpText.DEFAULT));
    }

    // endregion

    // region Callback Interfaces

    /**
     * Callback interface for VDA status updates.
     */
    interface StatusListener {

        /**
         * Called when a status update is successful.
         */
        void success();

        /**
         * Called when an error occurs.
         *
         * @param e The exception that occurred.
         */
        void error(Throwable e);
    }

    /**
     * Callback interface for contract information updates in the deprecated ContractInfoCallback.
     */
    @Deprecated
    interface ContractInfoCallback {

        /**
         * Called when the contract information is successfully retrieved.
         *
         * @param aPIRemoteVersionStatus The API version status.
         * @param firstName The first name of the user.
         * @param lastName The last name of the user.
         * @param serialNumber The serial number associated with the user.
         * @param isSerialNumberSet Whether the serial number is set.
         * @param validDate The validated contract state.
         */
        void success(int aPIRemoteVersionStatus, String firstName, String lastName, String serialNumber, boolean isSerialNumberSet, Date validDate);
    }

    /**
     * Callback interface for contract information updates in the deprecated ContractInfoCallback.
     */
    @Deprecated
    interface ContractInfoCallbackV2 {

        /**
         * Called when the contract information is successfully retrieved.
         *
         * @param aPIRemoteVersionStatus The API version status.
         * @param firstName The first name of the user.
         * @param lastName The last name of the user.
         * @param serialNumber The serial number associated with the user.
         * @param isSerialNumberSet Whether the serial number is set.
         * @param validDate The validated contract state.
         * @param isPrimaryDevice ``true`` if it is the primary activated device, else ``false``
         */
        void success(int aPIRemoteVersionStatus, String firstName, String lastName, String serialNumber, boolean isSerialNumberSet, Date validDate, boolean isPrimaryDevice);
    }

    /**
     * Callback interface for contract information updates in the deprecated ContractInfoCallback.
     */
    @Deprecated
    interface ContractInfoCallbackV3 {
        /**
         * Called when the contract information is successfully retrieved.
         *
         * @param registrationVersionRemote The remote API version status.
         * @param registrationVersion The local API version status.
         * @param firstName The first name of the user.
         * @param lastName The last name of the user.
         * @param serialNumberHashed The hashed serial number
         * @param isVerifiedProfile The verified status of this vda profile.
         * @param validUntil The validated contract state.
         * @param isPrimaryDevice Whether this is the primary device
         * @param username The current username
         * @param serialNumberPlain The plain serial number associated with the user.
         * @param serialNumberHex The hashed serial number encoded as hex string
         */
        void success(int registrationVersionRemote, int registrationVersion, String firstName, String lastName, String serialNumberHashed, boolean isVerifiedProfile, Date validUntil, boolean isPrimaryDevice, String username, String serialNumberPlain, String serialNumberHex);
    }

    /**
     * Callback interface for contract information updates.
     */
    interface ContractInfoCallbackV4 {
        /**
        * Called when the contract information is successfully retrieved.
        *
        * @param registrationVersionRemote The remote API version status.
        * @param registrationVersion The local API version status.
        * @param firstName The first name of the user.
        * @param lastName The last name of the user.
        * @param serialNumberHashed The hashed serial number
        * @param isVerifiedProfile The verified status of this vda profile.
        * @param validUntil The validated contract state.
        * @param isPrimaryDevice Whether this is the primary device
        * @param username The current username
        * @param serialNumberPlain The plain serial number associated with the user.
        * @param serialNumberHex The hashed serial number encoded as hex string
        * @param isCittaslinkActivated ``true`` if it is an activated device using Cittaslink functionalities, else ``false``
        */
        void success(int registrationVersionRemote, int registrationVersion, String firstName, String lastName, String serialNumberHashed, boolean isVerifiedProfile, Date validUntil, boolean isPrimaryDevice, String username, String serialNumberPlain, String serialNumberHex, boolean isCittaslinkActivated);
    }

    /**
     * Callback interface for a successful operation.
     */
    interface Success {

        /**
         * Called when the operation is successful.
         */
        void success();
    }

    /**
     * Callback interface for EID Registration status updates.
     */
    interface EidRegistrationStatusCallback {
        /**
         * Called when the EID Registration status is successfully retrieved.
         *
         * @param code Status code
         * @param eidValidUntil The validated registration state of the EId document.
         *
         */
        void success(int code, Date eidValidUntil);
    }

    /**
     * Represents the environment config of an attached vda app.
     */
    enum VdaEnvironment {
        P, Q, T, A
    }

    class ExceptionContainer {
        final public Exception exception;
        final public Exception innerException;

        public ExceptionContainer(Exception exception, Exception innerException) {
            this.exception = exception;
            this.innerException = innerException;
        }
    }

    ExceptionContainer getExceptionForVdaResult(int resultCode, Intent serviceIntent);

    /**
     * Retrieves the environment config of an attached vda app.
     *
     * @return An enum which represents the environment of the attached vda app.
     */
    VdaEnvironment getEnvironment();

    /**
     * Retrieves the status of the eid registration from the VDA component.
     *
     * @param callback The callback to receive the status of the eid registration.
     */
    void getEidRegistrationStatus(EidRegistrationStatusCallback callback);

    /**
     * Interface for PUSH activation.
     */
    interface PushActivationCallback {

        /**
         * Called when the PUSH activation is successful.
         */
        void success();

        /**
         * Called when an error occurs.
         *
         * @param numberOfAttemptedPushes number of attempted pushes.
         * @param e               The exception that occurred.
         */
        void error(int numberOfAttemptedPushes, Exception e);

    }

    /**
     * Handles the push notifications for the VDA component.
     *
     * @param jsonData The JSON data received as a push notification.
     * @param ipcCallback The callback to handle IPC responses.
     */
    void handlePush(String jsonData, IpcCallback ipcCallback);

    // endregion
}
