/*
 * Supplies a fixed jwtidp cookie value to the SAML flow instead of signing a challenge; the value
 * and the VDA header are set at construction.
 */
package at.prilara.common.saml;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.authclient.SamlProcessStrategy;
import at.prilara.common.VdaHeader;
import at.prilara.utils.SimpleCookieJar;

public class SamlSetJwtIdpCookieStrategy extends SamlProcessStrategy {
    public final String jwtIdpValue;

    public SamlSetJwtIdpCookieStrategy(VdaHeader vdaHeader, SamlCompletionStrategy samlCompletionStrategy,
                                       String jwtIdpValue) {
        super(samlCompletionStrategy);
        this.jwtIdpValue = jwtIdpValue;
        this.vdaHeader = vdaHeader;
    }

    @Override
    public void fillCookieJar(SimpleCookieJar cookieJar) {
        // With a null value no jwtidp cookie is added and the jar is left unchanged.
        if (jwtIdpValue != null)
            cookieJar.addCookie(String.format("%s=%s", "jwtidp", jwtIdpValue));
    }
}
