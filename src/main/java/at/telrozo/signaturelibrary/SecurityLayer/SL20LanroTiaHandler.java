/*
 * Turns an SL2.0 request into the raw bytes of a CAdES signature. prepare() posts the request and
 * reads the returned container. For a redirect command, it forwards the embedded command to the
 * signature component plugin and then waits on a semaphore. The plugin answers through success()
 * or error(). Each stores its outcome in a field and releases the semaphore once, so prepare() can
 * return the decoded signature or throw. An error or unknown command from the service ends the
 * call with an exception at once.
 */
package at.telrozo.signaturelibrary.SecurityLayer;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import at.lanrotia.mobsig.library.util.SSLFactory;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.SignatureButtonLabel;
import at.prilara.common.VdaHelpText;
import at.prilara.vda.VdaCompPlugin;
import at.telrozo.signaturelibrary.Activity.SignatureApi;
import at.telrozo.signaturelibrary.SecurityLayer.Exceptions.SL20Exception;
import at.telrozo.signaturelibrary.SecurityLayer.Utils.SL20JSONBuilderUtils;
import at.telrozo.signaturelibrary.SecurityLayer.Utils.SL20JSONExtractorUtils;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import org.jose4j.base64url.Base64Url;
import org.json.JSONObject;

/**
 * Posts the SL2.0 request to the VDA, hands a returned redirect command to the plugin, then blocks
 * until success() delivers the CAdES signature or error() the component's failure.
 */
public class SL20LanroTiaHandler implements JsonObjectSuccess
{
  private static final String TAG = SL20LanroTiaHandler.class.getSimpleName();
  private Context context;
  private JsonObject sl20Req;
  private SignatureApi.Callback<SignatureApi.SignatureStatus> callback;
  private String vdaURL;
  /**
   * Static, so all instances share one result slot; prepare() clears it before each request.
   */
  private static byte[] resultSignature;
  /** what the signature component reported instead of a signature */
  private Throwable vdaError;


  public SL20LanroTiaHandler(JsonObject sl20Req, String vdaURL, Context context, SignatureApi.Callback<SignatureApi.SignatureStatus> callback) {
    this.context = context;
    this.sl20Req = sl20Req;
    this.vdaURL = vdaURL;
    this.callback = callback;
  }

  /**
   * Starts with no permits, so acquire() in prepare() blocks until success() or error() releases
   * one.
   */
  private Semaphore vdaSem = new Semaphore(0, false);


  /** The signature component's failure (also the user's cancellation) ends the waiting prepare(). */
  public void error(Throwable t) {
    vdaError = t;
    vdaSem.release();
  }

  public byte[] prepare(VdaCompPlugin vdaPlugin) throws Exception {
    try {
      OutputStream os = null;
      HttpURLConnection connection;
      BufferedWriter writer = null;
      // The request JSON is base64url-encoded into the slcommand form parameter, and the encoded
      // query becomes the POST body; for example, a 3-byte request text yields 4 base64url
      // characters.
      Uri.Builder builder = new Uri.Builder().appendQueryParameter("slcommand", Base64Url.encode(this.sl20Req.toString().getBytes()));
      String query = builder.build().getEncodedQuery();

      try {
        URL url = new URL(vdaURL);
        connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
          // trusts what the signature component trusts: the platform, and the test environment's server of its setting
          ((HttpsURLConnection) connection).setSSLSocketFactory(SSLFactory.getInstance().getSocketFactory());
        }
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        // Redirects are not followed, so the first reply reaches getSL20ContainerFromResponse as
        // it arrived.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("SL2ClientType", "nativeApp");
        os = connection.getOutputStream();

        writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(query);
        writer.flush();
      } finally {
        if (writer != null) {
          writer.close();
        }
        if (os != null) {
          os.close();
        }
      }

      JsonObject container = SL20JSONExtractorUtils.getSL20ContainerFromResponse(connection);

      JsonObject containerPayload = SL20JSONExtractorUtils.extractSL20PayLoad(container, null, false).getPayload();

      // The command name selects one of three outcomes, and every name other than redirect ends in
      // an SL20Exception.
      String commandName = containerPayload.get("name").getAsString();

      if (commandName.equals("redirect")) {
        // params is required here, while command and signedCommand are each optional.
        // addOnlyOnceOfTwo puts the given one into a deep copy of the container, so the received
        // container stays unchanged.
        JsonObject res = SL20JSONExtractorUtils.getJSONObjectValue(containerPayload, "params", true);
        JsonObject command = SL20JSONExtractorUtils.getJSONObjectValue(res, "command", false);
        String signedCommand = SL20JSONExtractorUtils.getStringValue(res,
                "signedCommand",
                false);
        JsonObject redirectContainer = container.deepCopy();
        SL20JSONBuilderUtils.addOnlyOnceOfTwo(redirectContainer,
                "payload",
                "signedPayload",
                command,
                signedCommand);
        // Cleared before the plugin runs so a signature left from an earlier request cannot pass
        // the check below.
        resultSignature = null;
        // The plugin reports back through this::error for failures and through this object's
        // success() for results.
        vdaPlugin.executeCreateSignature(redirectContainer.toString(),
                SignatureButtonLabel.SIGN,
                VdaHelpText.DEFAULT,
                this::error,
                this);
        // released by success() once the signature result has arrived, or by error()
        vdaSem.acquire();
        // success() releases even when no createCAdES signature was stored
        if (vdaError != null || resultSignature == null) {
          throw new SL20Exception("error.pdf.sl20.23", vdaError);
        }
        return resultSignature;

      } else if (commandName.equals("error")) {
        // Error details are looked up under result first and under params if result is missing;
        // errorCode and errorMessage are both required.
        JsonObject param = SL20JSONExtractorUtils.getJSONObjectValue(containerPayload,
                "result",
                false);

        if (param == null) {
          param = SL20JSONExtractorUtils.getJSONObjectValue(containerPayload,
                  "params",
                  false);
        }

        String errorCode =SL20JSONExtractorUtils.getStringValue(param,
                "errorCode",
                true);

        String errorMsg =SL20JSONExtractorUtils.getStringValue(param,
                "errorMessage",
                true);

        String Msg = "Receive SL2.0 error. Code:" + errorCode + " Msg:" + errorMsg;

        // The thrown exception carries only the fixed message code, not the received code or text.
        throw new SL20Exception("error.pdf.sl20.23");
      } else {
        String Msg = "Received an unrecognized command: " + containerPayload.get("name").getAsString();

        throw new SL20Exception("error.pdf.sl20.23");
      }
    } catch (Exception e) {
      // Every failure, including the SL20Exceptions thrown above, leaves prepare() as a
      // SignException with the cause attached.
      throw new SignException(e.getLocalizedMessage(), e);
    }
  }

  @Override
  public void success(JSONObject data) {
    try {
      // The org.json object is converted to Gson by reparsing its text so the SL20 extractor
      // utilities can read it.
      JsonObject jsonData = (JsonObject) JsonParser.parseString(data.toString());
      JsonObject payload = (JsonObject) jsonData.get("payload");
      // Only a createCAdES response sets resultSignature. Any other name leaves it unset, and
      // prepare() fails.
      if (SL20JSONExtractorUtils.getStringValue(payload,
              "name",
              true).equals("createCAdES")) {

        // The signature is required inside the payload's result; an empty value counts as a
        // failure.
        String sig = SL20JSONExtractorUtils.getStringValue(SL20JSONExtractorUtils.extractSL20Result(payload, null, false).getAsJsonObject(),"signature", true);
        if (sig.isEmpty()) {
          throw new SL20Exception("error.pdf.sl20.23");
        }
        // Decoded with the standard base64 alphabet, unlike the base64url used for the outgoing
        // request.
        resultSignature = Base64.decode(sig, Base64.DEFAULT);
      }
    } catch (Exception e) {
      // Exceptions here are only printed; prepare() sees them as a missing resultSignature.
      e.printStackTrace();
    }
    // Released outside the try so prepare() is woken even when parsing fails.
    vdaSem.release();
  }



}
