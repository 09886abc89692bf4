/*
 * Detail exception for a biometric lockout.
 */
package at.prilara.common.exception.detail;

public class BiometricLockoutException extends DetailException {

    public BiometricLockoutException() {
        super();
    }

    public BiometricLockoutException(Throwable t) {
        // A cause that is itself a BiometricLockoutException is dropped, which leaves no cause and
        // a null message instead of a nested copy.
        super(t instanceof BiometricLockoutException ? null : t);
    }
}
