/*
 * A binding delegate for flows where no re-authentication is allowed. Both callAgain methods log
 * an error and throw IllegalArgumentException, and setJwtValue stores nothing.
 */
package at.prilara.oegvat.binding;

import at.prilara.bindingclient.Delegate;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.Error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingEmptyDelegate implements Delegate {

    public static final Logger logger = LoggerFactory.getLogger(BindingEmptyDelegate.class);

    public void callAgainAfterAuth (String serviceUrl, String authHandlerUrl,
                                    Error error, Callback callback,
                                    BindingAuthMethod authMethod) {
        logger.error("callAgainAfterAuth called");
        throw new IllegalArgumentException("callAgainAfterAuth not expected");
    }


    public void callAgainAfterSamlAuth(String location, Error error, Callback callback) {
        logger.error("callAgainAfterSamlAuth called");
        throw new IllegalArgumentException("callAgainAfterSamlAuth not expected");
    }

    /**
     * Accepts and drops the value, so calling it before either callAgain method changes nothing.
     */
    public void setJwtValue(String jwtValue) {
    }
}
