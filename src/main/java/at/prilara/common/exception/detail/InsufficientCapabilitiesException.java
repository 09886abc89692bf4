/*
 * Detail exception saying the device lacks a needed capability, with the missing capability given
 * as a Reason.
 */
package at.prilara.common.exception.detail;

public class InsufficientCapabilitiesException extends DetailException {

    public enum Reason {
        INTERNAL,
        NO_FINGERPRINT_ENROLLED,
        NO_FINGERPRINT_HARDWARE,
        NO_HARDWARE_KEYSTORE,
        VDA_UNSUPPORTED_DEVICE,
        NO_BIOMETRIC_ENROLLED,
        NO_BIOMETRIC_HARDWARE,
        BIOMETRIC_HARDWARE_UNAVAILABLE,
    }

    public InsufficientCapabilitiesException(Reason reason) {
        // The message is the reason's constant name, for example "NO_HARDWARE_KEYSTORE".
        super(reason.name());
    }

    public InsufficientCapabilitiesException(Reason reason, Throwable cause) {
        super(reason.name(), cause);
    }

}
