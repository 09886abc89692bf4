/*
 * Detail exception for general errors; each constructor hands its arguments unchanged to
 * DetailException.
 */
package at.prilara.common.exception.detail;

public class GeneralErrorException extends DetailException {

    public GeneralErrorException(String msg) {
        super(msg);
    }

    public GeneralErrorException(String msg, Throwable t) {
        super(msg, t);
    }

    public GeneralErrorException(Throwable t) {
        super(t);
    }
}
