/*
 * Receives the outcome of an authentication client run for the Cordova flow. Success does nothing,
 * and an error is wrapped into an AuthenticationException with the context adapter and passed to
 * the error handler.
 */
package at.prilara.common.saml;

import at.prilara.authclient.Delegate;
import at.prilara.common.ContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.exception.general.AuthenticationException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlToCordovaDelegate implements Delegate {
    public static final Logger logger = LoggerFactory.getLogger(SamlToCordovaDelegate.class);

    public final ContextAdapter contextAdapter;
    public final Error errorHandler;

    public SamlToCordovaDelegate(ContextAdapter contextAdapter, Error errorHandler) {
        this.contextAdapter = contextAdapter;
        this.errorHandler = errorHandler;
    }

    @Override
    public void success(String s) {
        // nothing to do on success
    }

    @Override
    public void error(Throwable t, Map<String, String> map) {
        final AuthenticationException e = AuthenticationException.build(t, contextAdapter);
        // Unlike the binding delegate, this logs the error at debug level, not error level.
        logger.debug("error", e);
        errorHandler.error(e);
    }
}
