/*
 * Detail exception for a failed e-delivery registration, built only from a cause.
 */
package at.prilara.common.exception.detail;

public class RegisterEDeliveryException extends DetailException {

    public RegisterEDeliveryException(Throwable t) {
        super(t);
    }
}
