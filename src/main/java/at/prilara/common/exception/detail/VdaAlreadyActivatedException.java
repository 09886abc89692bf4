/*
 * Detail exception for a VDA that is already activated, created with or without a cause.
 */
package at.prilara.common.exception.detail;

public class VdaAlreadyActivatedException extends DetailException {

    public VdaAlreadyActivatedException() {
        super();
    }

    public VdaAlreadyActivatedException(Throwable t) {
        super(t);
    }
}
