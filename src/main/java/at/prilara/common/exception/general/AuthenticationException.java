/*
 * Checked exception for authentication failures; build runs the throwable through
 * ExceptionUtils.wrapException first, so the stored cause is already classified.
 */
package at.prilara.common.exception.general;

import at.prilara.common.ContextAdapter;

public class AuthenticationException extends Exception {

    public AuthenticationException(Throwable throwable) {
        super(throwable);
    }

    public static AuthenticationException build(Throwable throwable, ContextAdapter context) {
        return new AuthenticationException(ExceptionUtils.wrapException(throwable, context));
    }

}
