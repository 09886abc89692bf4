/*
 * Detail exception for airplane mode, whose message, message-and-cause and cause constructors pass
 * straight to DetailException.
 */
package at.prilara.common.exception.detail;

public class AirplaneModeException extends DetailException {

    public AirplaneModeException(String msg) {
        super(msg);
    }

    public AirplaneModeException(String msg, Throwable t) {
        super(msg, t);
    }

    public AirplaneModeException(Throwable t) {
        super(t);
    }
}
