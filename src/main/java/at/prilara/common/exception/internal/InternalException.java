/*
 * Checked exception that only wraps a cause.
 */
package at.prilara.common.exception.internal;

public class InternalException extends Exception {

    public InternalException(Throwable throwable) {
        super(throwable);
    }

}
