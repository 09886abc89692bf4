/*
 * Checked exception whose build factory first classifies the throwable via
 * ExceptionUtils.wrapException and stores that result as the cause.
 */
package at.prilara.common.exception.general;

import at.prilara.common.ContextAdapter;

public class SignatureException extends Exception {

    public SignatureException(Throwable throwable) {
        super(throwable);
    }

    public static SignatureException build(Throwable throwable, ContextAdapter context) {
        return new SignatureException(ExceptionUtils.wrapException(throwable, context));
    }

}
