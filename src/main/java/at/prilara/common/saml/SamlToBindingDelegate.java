/*
 * Receives the outcome of an authentication client run that feeds the binding flow. Success does
 * nothing, and any error is wrapped into a BindingClientException with the context adapter, logged
 * and passed to the shared error handler.
 */
package at.prilara.common.saml;

import at.prilara.authclient.Delegate;
import at.prilara.common.ContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.exception.general.BindingClientException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlToBindingDelegate implements Delegate {
    public static final Logger logger = LoggerFactory.getLogger(SamlToBindingDelegate.class);

    public final Error errorHandler;
    public final ContextAdapter contextAdapter;

    public SamlToBindingDelegate(Error errorHandler, ContextAdapter contextAdapter) {
        this.errorHandler = errorHandler;
        this.contextAdapter = contextAdapter;
    }

    @Override
    public void success(String s) {
        // nothing to do on success
    }

    /**
     * The map argument is ignored; only the throwable reaches the exception.
     */
    @Override
    public void error(Throwable t, Map<String, String> map) {
        final BindingClientException e = BindingClientException.build(t, contextAdapter);
        logger.error("error", e);
        errorHandler.error(e);
    }
}
