/*
 * Detail exception for network failures, built only from a cause.
 */
package at.prilara.common.exception.detail;

public class NetworkException extends DetailException {

    public NetworkException(Throwable t) {
        super(t);
    }
}
