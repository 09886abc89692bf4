/*
 * Detail exception for an invalidated VDA binding, created from a cause, a status code or a
 * message with a cause.
 */
package at.prilara.common.exception.detail;

import java.util.Locale;

public class VdaBindingInvalidatedException extends DetailException {

    public VdaBindingInvalidatedException() {
        super();
    }


    public VdaBindingInvalidatedException(Throwable t) {
        super(t);
    }


    public VdaBindingInvalidatedException(int status) {
        // Locale.ENGLISH fixes the number format, so status 42 always gives the message "Status:
        // 42".
        super(String.format(Locale.ENGLISH, "Status: %d", status));
    }

    public VdaBindingInvalidatedException(String msg, Exception cause) {
        super(msg, cause);
    }
}
