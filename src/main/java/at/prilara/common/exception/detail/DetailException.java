package at.prilara.common.exception.detail;

/**
 * Base exception providing the same constructors as {@link Exception}, which might be used as base
 * class for exceptions which regard serious faults preventing an operation from being completed
 * successfully
 */
@SuppressWarnings("WeakerAccess")
public class DetailException extends Exception {

    public DetailException(String msg) {
        super(msg);
    }

    public DetailException(String msg, Throwable t) {
        super(msg, t);
    }

    public DetailException(Throwable t) {
        super(t);
    }

    /**
     * Leaves message and cause null. Subclasses use this form when their type alone explains the
     * error.
     */
    public DetailException() {
        super();
    }
}
