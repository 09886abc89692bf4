/*
 * Detail exception for login failures, built only from a cause.
 */
package at.prilara.common.exception.detail;

public class LoginException extends DetailException {

    public LoginException(Throwable t) {
        super(t);
    }
}
