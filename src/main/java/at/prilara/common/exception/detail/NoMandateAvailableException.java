/*
 * Detail exception for when no mandate is available, built only from a message.
 */
package at.prilara.common.exception.detail;

public class NoMandateAvailableException extends DetailException {

    public NoMandateAvailableException(String msg) {
        super(msg);
    }

}
