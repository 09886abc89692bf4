/*
 * A binding delegate that supports only the SAML re-authentication path. callAgainAfterSamlAuth
 * builds a SAML binding client from the shared factory and starts it at the given location, while
 * callAgainAfterAuth logs and throws IllegalArgumentException. The stored JWT value, the help text
 * holder and the auth method fixed at construction go into every client it builds. For QR_CODE,
 * setJwtValue must therefore run before callAgainAfterSamlAuth.
 */
package at.prilara.oegvat.binding;

import at.prilara.authclient.LogHelper;
import at.prilara.bindingclient.Delegate;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.Error;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.oegvat.SamlClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingMdsDelegate implements Delegate {
    public static final Logger logger = LoggerFactory.getLogger(BindingMdsDelegate.class);

    public final SamlClientFactory samlClientFactory;
    public final VdaHeader vdaHeader;
    /**
     * Mutable and read on each SAML call, so the latest setJwtValue wins.
     */
    public String jwtValue;
    public final BindingAuthMethod authMethod;
    public final VdaHelpTextHolder vdaHelpTextHolder;

    /**
     * Wraps the VdaHelpText value in a new holder and delegates to the main constructor.
     */
    @Deprecated
    public BindingMdsDelegate(SamlClientFactory samlClientFactory, VdaHeader vdaHeader, VdaHelpText vdaHelpText, BindingAuthMethod authMethod) {
        this(samlClientFactory, vdaHeader, new VdaHelpTextHolder(vdaHelpText.getValue()), authMethod);
    }

    public BindingMdsDelegate(SamlClientFactory samlClientFactory, VdaHeader vdaHeader, VdaHelpTextHolder vdaHelpTextHolder, BindingAuthMethod authMethod) {
        this.samlClientFactory = samlClientFactory;
        this.vdaHeader = vdaHeader;
        this.vdaHelpTextHolder = vdaHelpTextHolder;
        this.authMethod = authMethod;
    }

    public void callAgainAfterAuth (String serviceUrl, String authHandlerUrl,
                                    Error error, Callback callback,
                                    BindingAuthMethod authMethod) {
        logger.error("callAgainAfterAuth called");
        throw new IllegalArgumentException("callAgainAfterAuth not expected");
    }


    /**
     * jwtValue is null until setJwtValue runs, and it is passed as the jwtIdpValue argument of the
     * SAML client.
     */
    public void callAgainAfterSamlAuth(String location, Error error, Callback callback) {
        LogHelper.logConcatenated("callAgainAfterSamlAuth: ", location, logger);
        samlClientFactory.createSamlClientForBinding(error, jwtValue, vdaHeader, vdaHelpTextHolder, callback, authMethod).startAuth(location);
    }

    public void setJwtValue(String jwtValue) {
        this.jwtValue = jwtValue;
    }


}
