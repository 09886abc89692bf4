/*
 * Detail exception for the wrong password button case, built only from a cause.
 */
package at.prilara.common.exception.detail;

public class PasswordWrongButtonException extends DetailException {

    public PasswordWrongButtonException(Throwable t) {
        super(t);
    }
}
