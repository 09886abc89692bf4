/*
 * DetailException subtype, created only through its parent's no-argument constructor.
 */
package at.prilara.common.exception.detail;

public class DeviceIntegrityException extends DetailException {
    public DeviceIntegrityException() {
        super();
    }
}
