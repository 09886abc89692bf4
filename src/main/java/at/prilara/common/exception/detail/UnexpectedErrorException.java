/*
 * Detail exception for unexpected errors; each constructor hands its arguments unchanged to
 * DetailException.
 */
package at.prilara.common.exception.detail;

public class UnexpectedErrorException extends DetailException {
    public UnexpectedErrorException(String msg) {
        super(msg);
    }

    public UnexpectedErrorException(String msg, Throwable t) {
        super(msg, t);
    }

    public UnexpectedErrorException(Throwable t) {
        super(t);
    }
}
