/*
 * Checked exception for unsupported devices; build passes the throwable through
 * ExceptionUtils.wrapException and stores the classified result as cause.
 */
package at.prilara.common.exception.general;

import at.prilara.common.ContextAdapter;

public class UnsupportedDeviceException extends Exception {

    public UnsupportedDeviceException(Throwable throwable) {
        super(throwable);
    }

    public static UnsupportedDeviceException build(Throwable throwable, ContextAdapter context) {
        return new UnsupportedDeviceException(ExceptionUtils.wrapException(throwable, context));
    }

}
