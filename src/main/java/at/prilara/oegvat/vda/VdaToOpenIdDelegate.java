/*
 * Passes VDA client outcomes to an OpenID process strategy. A redirect-style success resumes the
 * callback with the given URI and parameters, but always with the method "post", whatever method
 * was passed in. A signature-style success and any error are reported through the Error handler
 * instead.
 */
package at.prilara.oegvat.vda;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.VdaClientDelegate;
import at.prilara.common.exception.detail.UnexpectedErrorException;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdaToOpenIdDelegate implements VdaClientDelegate {

  public static final Logger logger = LoggerFactory.getLogger(VdaToOpenIdDelegate.class);

  public final ProcessStrategy.Callback callback;
  public final at.prilara.common.Error error;

  public VdaToOpenIdDelegate(ProcessStrategy.Callback callback,
                             at.prilara.common.Error error) {

    this.callback = callback;
    this.error = error;
  }


  @Override
  public void success(String uri, String method, Map<String, String> parameters) {
    logger.debug(String.format("success: %s, %s, %s" , uri, method, parameters));
    this.callback.resume(uri, "post", parameters);
  }

  @Override
  public void success(JSONObject requestData, JSONObject payload) {
    logger.error("Signature success called on VdaToOpenIdDelegate");
    // A signature result is not valid in this flow, so it is turned into an
    // UnexpectedErrorException rather than forwarded, and the flow stops with an error.
    this.error.error(
        new UnexpectedErrorException("Signature success should not be called on VdaToOpenIdDelegate"));
  }

  @Override
  public void error(Throwable throwable) {
    logger.error("error", throwable);
    this.error.error(throwable);
  }
}
