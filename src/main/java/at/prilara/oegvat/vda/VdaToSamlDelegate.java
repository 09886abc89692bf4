/*
 * Passes VDA client outcomes to a SAML process strategy. A redirect-style success resumes the
 * callback with the URI, the method exactly as received, and the parameters. A signature-style
 * success and any error are both reported through the Error handler.
 */
package at.prilara.oegvat.vda;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.VdaClientDelegate;
import at.prilara.common.exception.detail.UnexpectedErrorException;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdaToSamlDelegate implements VdaClientDelegate {

  public static final Logger logger = LoggerFactory.getLogger(VdaToSamlDelegate.class);

  public final at.prilara.common.Error error;
  public final ProcessStrategy.Callback callback;

  public VdaToSamlDelegate(at.prilara.common.Error error,
                           ProcessStrategy.Callback callback) {
    this.error = error;
    this.callback = callback;
  }


  @Override
  public void success(String uri, String method, Map<String, String> parameters) {
    logger.debug(String.format("success: %s, %s, %s" , uri, method, parameters));

    this.callback.resume(uri, method, parameters);
  }

  @Override
  public void success(JSONObject requestData, JSONObject payload) {
    logger.error("Signature success called on VdaToSamlDelegate");
    // A signature result is not valid in this flow, so it is reported as an
    // UnexpectedErrorException rather than forwarded, ending the flow with an error.
    this.error.error(new UnexpectedErrorException(
        "Signature success should not be called on VdaToSamlDelegate"));
  }

  @Override
  public void error(Throwable throwable) {
    logger.error("error", throwable);
    this.error.error(throwable);
  }
}
