/*
 * Detail exception for a VDA that is not yet activated, created with or without a cause.
 */
package at.prilara.common.exception.detail;

public class VdaNotYetActivatedException extends DetailException {

    public VdaNotYetActivatedException() {
        super();
    }

    public VdaNotYetActivatedException(Throwable t) {
        super(t);
    }
}
