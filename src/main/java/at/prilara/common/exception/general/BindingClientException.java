/*
 * Checked exception whose build factory classifies the throwable with ExceptionUtils.wrapException
 * and keeps that result, not the raw throwable, as its cause.
 */
package at.prilara.common.exception.general;

import at.prilara.common.ContextAdapter;

public class BindingClientException extends Exception {

    public BindingClientException(Throwable throwable) {
        super(throwable);
    }

    public static BindingClientException build(Throwable throwable, ContextAdapter context) {
        return new BindingClientException(ExceptionUtils.wrapException(throwable, context));
    }

}
