package at.prilara.oegvat.binding;

import at.prilara.authclient.LogHelper;
import at.prilara.bindingclient.Delegate;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.Error;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.oegvat.SamlClientFactory;
import at.prilara.oegvat.openid.EidForBindingProcessStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binding delegate that re-runs authentication, either through the eID strategy or through a SAML
 * client from the factory.
 */
public class BindingDelegate implements Delegate {
    public static final Logger logger = LoggerFactory.getLogger(BindingDelegate.class);

    public final SamlClientFactory samlClientFactory;
    public final VdaHeader vdaHeader;
    /**
     * Not final. It stays null until setJwtValue is called, and it is passed on as the jwtIdpValue
     * argument of the SAML client.
     */
    public String jwtValue;
    public final EidForBindingProcessStrategy eidStrategy;
    public final BindingAuthMethod authMethod;
    public final VdaHelpTextHolder vdaHelpTextHolder;

    @Deprecated
    public BindingDelegate(SamlClientFactory samlClientFactory, VdaHeader vdaHeader, VdaHelpText vdaHelpText, EidForBindingProcessStrategy eidStrategy, BindingAuthMethod authMethod) {
        this(samlClientFactory, vdaHeader, new VdaHelpTextHolder(vdaHelpText.getValue()), eidStrategy, authMethod);
    }

    public BindingDelegate(SamlClientFactory samlClientFactory, VdaHeader vdaHeader, VdaHelpTextHolder vdaHelpTextHolder, EidForBindingProcessStrategy eidStrategy, BindingAuthMethod authMethod) {
        this.samlClientFactory = samlClientFactory;
        this.vdaHeader = vdaHeader;
        this.vdaHelpTextHolder = vdaHelpTextHolder;
        this.eidStrategy = eidStrategy;
        this.authMethod = authMethod;
    }

    /**
     * The authMethod parameter is not used here. serviceUrl becomes the strategy's binding URL and
     * authHandlerUrl is where authentication starts.
     */
    public void callAgainAfterAuth(String serviceUrl, String authHandlerUrl,
                                   Error error, Callback callback,
                                   BindingAuthMethod authMethod) {
        LogHelper.logConcatenated("callAgainAfterAuth: ", serviceUrl, logger);
        samlClientFactory.createAuthClientForBinding(serviceUrl, error, callback, eidStrategy).startAuth(authHandlerUrl);
    }


    /**
     * Uses the authMethod fixed at construction, not a per-call value. Call setJwtValue first, or
     * a null jwtIdpValue reaches the factory.
     */
    public void callAgainAfterSamlAuth(String location, Error error, Callback callback) {
        LogHelper.logConcatenated("callAgainAfterSamlAuth: ", location, logger);
        samlClientFactory.createSamlClientForBinding(error, jwtValue, vdaHeader, vdaHelpTextHolder, callback, authMethod).startAuth(location);
    }

    public void setJwtValue(String jwtValue) {
        this.jwtValue = jwtValue;
    }

}
