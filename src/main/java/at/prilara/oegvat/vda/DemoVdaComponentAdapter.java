/*
 * Implements the VDA component contract as a local demo. Activation creates a 256-bit EC key pair
 * through the key store and sets the "demo-vda-activated" preference, which the status checks read
 * back. callVdaComponent stores the command processor and passes the container to handleContainer,
 * which reads the payload (plain or JWS-signed) and dispatches on its name. The idAndPassword,
 * jwsTokenAuth and call handlers send an HTTP request on a new thread, and the reply container
 * goes back into handleContainer. The loop ends when a redirect resumes the processor or an error
 * reaches the delegate. Most other interface methods return fixed values or do nothing.
 */
package at.prilara.oegvat.vda;

import android.content.Intent;
import android.util.Base64;

import at.prilara.common.ContextAdapter;
import at.prilara.common.IpcCallback;
import at.prilara.common.OrgJsonFix;
import at.prilara.common.SignatureButtonLabel;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.SlCommandProcessor;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.VdaHelpText;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.prilara.common.exception.general.VdaResultException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.utils.KeyStoreService;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bouncycastle.cert.X509CertificateHolder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoVdaComponentAdapter implements VdaComponentAdapter {

  public static final Logger logger = LoggerFactory.getLogger(DemoVdaComponentAdapter.class);

  public final KeyStoreService keyStore;
  public final VdaPreferencesStore preferences;
  public final ContextAdapter contextAdapter;

  /**
   * Set by callVdaComponent and read by handleRedirect, so it must be assigned before a redirect
   * payload reaches handleContainer.
   */
  public SlCommandProcessor processor;

  public DemoVdaComponentAdapter(
      KeyStoreService keyStore,
      VdaPreferencesStore preferences,
      ContextAdapter contextAdapter) {
    this.keyStore = keyStore;
    this.preferences = preferences;
    this.contextAdapter = contextAdapter;
  }

  @Override
  public void queryVdaStatus(StatusListener listener) {
    // Status depends only on the preference flag, not on whether the key store still holds a key.
    if (isVdaActivated()) {
      listener.success();
    } else {
      listener.error(new VdaNotYetActivatedException());
    }
  }

  @Override
  @Deprecated
  public void callVdaComponent(SlCommandProcessor processor, VdaClientIpcCallback delegate,
                               String url, JSONObject container,
                               SignatureButtonLabel signatureButtonLabel,
                               VdaHelpText vdaHelpText) {
    // Wraps the plain label and help-text values in their holder types and delegates to the
    // non-deprecated overload.
    callVdaComponent(processor, delegate, url, container,
        new SignatureButtonLabelHolder(signatureButtonLabel.getValue()),
        new VdaHelpTextHolder(vdaHelpText.getValue()));
  }

  @Override
  public boolean acceptRedirect(String redirectUrl, boolean allowExtended) {
    // The prefix check is case-sensitive, and it only counts when allowExtended is true.
    return redirectUrl.startsWith("APICALL") && allowExtended;
  }

  @Override
  public ExceptionContainer getExceptionForVdaResult(int errorCode, Intent data) {
    // Every error code maps to the same UnexpectedErrorException carrying the code in its message;
    // the Intent is not read.
    return new ExceptionContainer(
        new UnexpectedErrorException("Unknown error: " + errorCode), null);
  }

  @Override
  public void getEidRegistrationStatus(EidRegistrationStatusCallback callback) {
    callback.success(5, new Date());
  }

  @Override
  public VdaEnvironment getEnvironment() {
    return VdaEnvironment.T;
  }

  @Override
  public boolean isDeviceSupported() {
    return true;
  }

  @Override
  public void getVdaContractInfo(ContractInfoCallback callback) {
    // Adapts the V1 callback to the V2 call by dropping the canUpgradeToFull value.
    getVdaContractInfoV2(
        (contractType, certificate, firstname, lastname, phoneNumberStored, validTo, canUpgradeToFull) ->
            callback.success(contractType, certificate, firstname, lastname, phoneNumberStored, validTo));
  }

  @Override
  public boolean isVdaActivated() {
    // Defaults to false, so the adapter reports not activated until activate has succeeded once.
    return preferences.getBoolean("demo-vda-activated", false);
  }

  /**
   * Every value ends up as a string. Nested arrays and objects are first turned into Java lists
   * and maps, then stringified, so they come out in collection notation rather than JSON. Example:
   * {"a":1,"b":{"c":[2]}} gives a="1" and b="{c=[2]}".
   */
  public static Map<String, String> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
    Map<String, String> map = new HashMap<>();
    Iterator<String> iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String key = iterator.next();
      Object value = jsonObject.get(key);

      if (value instanceof JSONArray) {
        value = jsonArrayToList((JSONArray) value);
      } else if (value instanceof JSONObject) {
        value = jsonObjectToMap((JSONObject) value);
      }
      // A JSON null is JSONObject.NULL, so it is stored as the string "null".
      map.put(key, value.toString());
    }
    return map;
  }

  /**
   * Elements keep their own types. Only nested arrays and objects are converted, and nested
   * objects become maps of strings via jsonObjectToMap.
   */
  public static List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < jsonArray.length(); i++) {
      Object value = jsonArray.get(i);
      if (value instanceof JSONArray) {
        value = jsonArrayToList((JSONArray) value);
      } else if (value instanceof JSONObject) {
        value = jsonObjectToMap((JSONObject) value);
      }
      list.add(value);
    }
    return list;
  }

  /**
   * Runs first on the caller's thread from callVdaComponent, then on a background thread for each
   * server reply via postResult. No exception escapes: parse failures, handler failures and
   * unknown command names all go to delegate.error.
   */
  public final void handleContainer(
      final JSONObject container, final at.prilara.common.Error delegate) {
    try {
      logger.debug("handleContainer: " + container.toString());

      JSONObject payload = extractPayload(container);
      String name = payload.getString("name");
      // "redirect" is the only branch that ends the exchange without a further HTTP request.
      switch (name) {
      case "jwsTokenAuth":
        handleJwsTokenAuth(container, payload, delegate);
        break;
      case "idAndPassword":
        handleIdAndPassword(container, payload, delegate);
        break;
      case "redirect":
        handleRedirect(container, payload);
        break;
      case "call":
        handleCall(container, payload, delegate);
        break;
      default:
        logger.error("handleContainer: Can't handle " + container);
        throw new UnsupportedOperationException(name);
      }
    } catch (Exception ex) {
      logger.error("handleContainer: error", ex);
      delegate.error(ex);
    }
  }

  /**
   * The container is copied through a toString round trip so the caller's object is not changed.
   * Only "payload" is replaced by params.command, so a "signedPayload" from the original stays in
   * the copy; extractPayload reads "payload" first.
   */
  public final void handleRedirect(JSONObject container, JSONObject payload) throws JSONException {
    logger.debug("handleRedirect: " + payload);

    JSONObject params = payload.getJSONObject("params");
    JSONObject command = params.getJSONObject("command");

    JSONObject newContainer = new JSONObject(container.toString());
    newContainer.put("payload", command);

    processor.resume(newContainer.toString());
  }

  /**
   * Answers a credential request with a fixed account id and an "encodedPass" derived from the
   * request itself. The method defaults to POST and keyAlg to "plain".
   */
  public final void handleIdAndPassword(
      JSONObject container, JSONObject payload, final at.prilara.common.Error delegate)
      throws JSONException, VdaResultException, NoSuchAlgorithmException, InvalidKeySpecException {
    logger.debug("handleIdAndPassword: " + payload);

    String reqId = container.getString("reqID");
    String transactionId = container.getString("transactionID");

    JSONObject params = payload.getJSONObject("params");
    String dataUrl = params.getString("dataUrl");
    String method = OrgJsonFix.optString(params, "method", "POST");
    String keyAlg = OrgJsonFix.optString(params, "keyAlg", "plain");

    // Example: dataUrl "u", reqID "r1" and transactionID "t1" give "ur1t1", which plain mode sends
    // unchanged.
    String passwordToEncode = dataUrl + reqId + transactionId;

    JSONObject inResponse = new JSONObject().put("kontoID", "foo");
    final String encodedPass;

    if ("plain".equalsIgnoreCase(keyAlg)) {
      encodedPass = passwordToEncode;
    } else if ("PBKDF2".equalsIgnoreCase(keyAlg)) {
      // PBKDF2 with HMAC-SHA256 runs over the concatenated string with an empty salt and 4096
      // iterations. The derived key bytes are then Base64-encoded without line wrapping.
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      KeySpec spec = new PBEKeySpec(passwordToEncode.toCharArray(), new byte[0], 4096);

      SecretKey key = keyFactory.generateSecret(spec);
      encodedPass = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    } else {
      // Any other keyAlg fails with result code 1. The exception is reported to the delegate
      // through handleContainer's catch.
      throw new VdaResultException(1, new IllegalArgumentException("keyAlg=" + keyAlg));
    }

    inResponse.put("encodedPass", encodedPass);

    JSONObject result = new JSONObject()
        .put("name", "idAndPassword")
        .put("result", inResponse);

    // The response container echoes reqID as inResponseTo and keeps the transactionID. It gets a
    // fresh random respID, and the result is carried as a plain, unsigned payload.
    JSONObject responseContainer = new JSONObject()
        .put("v", "10")
        .put("respID", UUID.randomUUID().toString())
        .put("inResponseTo", reqId)
        .put("transactionID", transactionId)
        .put("payload", result);

    // getBytes uses the platform default charset. The encoding is URL-safe with no padding or line
    // breaks, so the container travels as the single "slcommand" parameter in a form body or
    // query.
    buildRequest(dataUrl, method, Collections.singletonMap("slcommand", Base64.encodeToString(responseContainer.toString().getBytes(), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE)), delegate);
  }

  /**
   * Echoes the server's nonce back, but inside a JWS signed by the key store rather than a plain
   * payload field. The method defaults to GET, and sending happens only after signing completes.
   */
  public final void handleJwsTokenAuth(
      JSONObject container, JSONObject payload, final at.prilara.common.Error delegate)
      throws JSONException {
    logger.debug("handleJwsTokenAuth: " + container);

    String reqId = container.getString("reqID");
    String transactionId = container.getString("transactionID");

    JSONObject params = payload.getJSONObject("params");
    String nonce = params.getString("nonce");
    String dataUrl = params.getString("dataUrl");
    String method = OrgJsonFix.optString(params, "method", "GET");

    JSONObject inResponse = new JSONObject()
        .put("nonce", nonce);

    JSONObject result = new JSONObject()
        .put("name", "jwsTokenAuth")
        .put("result", inResponse);

    JSONObject responseContainer = new JSONObject()
        .put("v", "10")
        .put("respID", UUID.randomUUID().toString())
        .put("inResponseTo", reqId)
        .put("transactionID", transactionId);

    // The container has no payload at this point; signJws adds it as "signedPayload".
    signJws(responseContainer, dataUrl, method, result.toString(), delegate);
  }

  /**
   * "url", "method" and "includeTransactionID" are required, and a missing one throws
   * JSONException through to the delegate.
   */
  public final void handleCall(
      final JSONObject container,
      final JSONObject payload,
      final at.prilara.common.Error delegate)
      throws JSONException {
    logger.debug("handleCall: " + payload);

    JSONObject params = payload.getJSONObject("params");
    String urlPath = params.getString("url");
    String httpMethod = params.getString("method");
    boolean includeTransactionId = params.getBoolean("includeTransactionID");

    Map<String, String> urlParams = new HashMap<>();

    // Only the first element of reqParams is used, and it must be an object. An empty array or a
    // missing key adds nothing.
    if (params.has("reqParams")) {
      JSONArray reqParams = params.getJSONArray("reqParams");
      if (reqParams.length() > 0) {
        urlParams.putAll(jsonObjectToMap(reqParams.getJSONObject(0)));
      }
    }

    if (includeTransactionId) {
      String trId = container.getString("transactionID");
      // Put after the reqParams entries, so it overrides any "slTransactionID" supplied there.
      urlParams.put("slTransactionID", trId);
    }

    buildRequest(urlPath, httpMethod, urlParams, delegate);
  }

  /**
   * Only "POST" (any case) sends the parameters as a form body. Every other method string is sent
   * as a GET with the parameters appended to the query. Both variants carry the SL2ClientType:
   * nativeApp header.
   */
  public final void buildRequest(
      String dataUrl,
      String methodType,
      Map<String, String> urlParams,
      final at.prilara.common.Error delegate) {
    // dataUrl must be an absolute http or https URL, because HttpUrl.parse returns null for
    // anything else.
    HttpUrl url = HttpUrl.parse(dataUrl);

    logger.debug("buildRequest: " + url);

    final Request request;
    if ("POST".equalsIgnoreCase(methodType)) {
      FormBody.Builder formBody = new FormBody.Builder();
      for (Map.Entry<String, String> next : urlParams.entrySet()) {
        formBody.add(next.getKey(), next.getValue());
      }

      FormBody body = formBody.build();
      Request.Builder requestBuilder =
          new Request.Builder().url(url).post(body).addHeader("SL2ClientType", "nativeApp");
      request = requestBuilder.build();
    } else {
      HttpUrl.Builder urlBuilder = url.newBuilder();
      for (Map.Entry<String, String> next : urlParams.entrySet()) {
        urlBuilder.addQueryParameter(next.getKey(), next.getValue());
      }

      url = urlBuilder.build();
      Request.Builder requestBuilder = new Request.Builder().url(url).addHeader("SL2ClientType", "nativeApp");

      request = requestBuilder.build();
    }

    logger.debug("postResult: " + request.toString());

    // The network call runs on its own thread, so this method returns at once; the result and any
    // error arrive later on that thread.
    new Thread(() -> postResult(request, delegate)).start();
  }

  /**
   * A new OkHttpClient is built for each request. try-with-resources closes the response before
   * handleContainer runs, so the connection is released before any follow-up request. Network and
   * JSON failures go to the delegate.
   */
  private void postResult(final Request request, final at.prilara.common.Error delegate) {
    try {
      OkHttpClient client = new OkHttpClient.Builder().build();
      JSONObject result;
      try (Response response = client.newCall(request).execute()) {
        result = extractContainer(response);
      }

      handleContainer(result, delegate);
    } catch (Exception ex) {
      logger.error("postResult: error", ex);
      delegate.error(ex);
    }
  }

  /**
   * For a 3xx response, the next container is the decoded value of the first query parameter of
   * the Location header; for example, a query c=%7B%7D yields {}. A missing Location, an
   * unparseable one or one without a query all raise "No valid location". Otherwise the whole body
   * is parsed as JSON.
   */
  public final JSONObject extractContainer(Response response) throws JSONException, IOException {
    if (response.isRedirect()) {
      String pointLocation = response.header("Location");
      if (pointLocation == null) {
        throw new JSONException("No valid location");
      }

      HttpUrl pointedLocation = HttpUrl.parse(pointLocation);
      if (pointedLocation == null) {
        throw new JSONException("No valid location");
      }

      if (pointedLocation.querySize() == 0) {
        throw new JSONException("No valid location");
      }

      return new JSONObject(pointedLocation.queryParameterValue(0));
    } else {
      ResponseBody body = response.body();
      if (body == null) {
        throw new JSONException("No valid response");
      }

      // ResponseBody.string() reads the body to the end and can only be called once.
      String string = body.string();

      logger.debug("extractContainer: " + string);

      return new JSONObject(string);
    }
  }

  /**
   * A plain "payload" takes precedence. A "signedPayload" is parsed as a JWS and its payload text
   * read back as JSON. A container with neither fails with JSONException.
   */
  public final JSONObject extractPayload(JSONObject container) throws JSONException, ParseException {
    if (container.has("payload")) return container.getJSONObject("payload");
    if (container.has("signedPayload")) {
      JWSObject jws = JWSObject.parse(container.getString("signedPayload"));
      return new JSONObject(jws.getPayload().toString());
    }
    throw new JSONException("No payload");
  }

  /**
   * The key store signs asynchronously under the app name and the label "DEMO VDA". On success the
   * compact serialization is written into the passed container, which is changed in place, and
   * sent like idAndPassword. Failures in either callback reach the delegate.
   */
  public final void signJws(JSONObject container, String url, String method, String payload,
                       final at.prilara.common.Error delegate) {
    keyStore.signJwsForEidAuth(contextAdapter.getAppName(), "DEMO VDA",
        new Payload(payload),
        (jws) -> {
          try {
            HashMap<String, String> urlParams = new HashMap<>();

            container.put("signedPayload", jws.serialize());
            urlParams.put("slcommand", Base64.encodeToString(container.toString().getBytes(), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE));

            buildRequest(url, method, urlParams, delegate);
          } catch (Exception ex) {
            logger.error("signJws: error", ex);
            delegate.error(ex);
          }
        },
        (ex) -> {
          logger.error("signJws: error", ex);
          delegate.error(ex);
        });
  }

  @Override
  @Deprecated
  public void activate(
      String vdaEnvironment,
      VdaHelpText vdaHelpText,
      IpcCallback ipcCallback, Success activationSuccess) {
    activate(vdaEnvironment, new VdaHelpTextHolder(vdaHelpText.getValue()), ipcCallback, activationSuccess);
  }

  /**
   * The flag is set only after key generation succeeds. On CryptoException the flag stays
   * unchanged and activationSuccess is not called; the failure is only logged.
   */
  @Override
  public void activate(
      String vdaEnvironment,
      VdaHelpTextHolder vdaHelpTextHolder,
      IpcCallback ipcCallback, Success activationSuccess) {
    try {
      keyStore.generateKeyPair(256, "EC", true, -1, null);
      preferences.putBoolean("demo-vda-activated", true);

      activationSuccess.success();
    } catch (CryptoException ex) {
      logger.error("activate: error", ex);
    }
  }

  @Override
  public void activatePush(boolean activate, PushActivationCallback callback) {
  }

  @Override
  public void destroySilently() {
    // Runs the same deactivation as deactivate, with an empty success callback.
    performDeactivation(() -> {
    });
  }

  @Override
  public void setPushId(String pushId) {

  }

  /**
   * Always reports success with contract type 2 and a fixed first and last name. The certificate
   * is the Base64 of its DER encoding, and validTo is its notAfter date. If loading fails, for
   * example before activation, certificate and validTo are null instead of an error being raised.
   */
  @Override
  public void getVdaContractInfoV2(ContractInfoCallbackV2 callback) {
    try {
      X509CertificateHolder certificateHolder = keyStore.loadCertificate();

      String encodedCertChain =
          Base64.encodeToString(certificateHolder.getEncoded(), Base64.NO_WRAP);

      callback.success(2, encodedCertChain, "Max", "Mustermann",
          false, certificateHolder.getNotAfter(), false);
    } catch (Exception ex) {
      callback.success(2, null, "Max", "Mustermann",
          false, null, false);
    }
  }

  @Override
  public void handlePush(String pushData, IpcCallback ipcCallback) {
    // NOP
  }

  @Override
  @Deprecated
  public void showSignatureScreen(VdaHelpText vdaHelpText, IpcCallback delegate) {
    // NOP
  }

  @Override
  public void showSignatureScreen(VdaHelpTextHolder vdaHelpTextHolder, IpcCallback delegate) {
    // NOP
  }

  /**
   * The binding is destroyed before the flag is cleared. If destroyBinding throws, the flag stays
   * true and deactivationSuccess is not called.
   */
  public final void performDeactivation(final Success deactivationSuccess) {
    try {
      keyStore.destroyBinding();
      preferences.putBoolean("demo-vda-activated", false);

      deactivationSuccess.success();
    } catch (CryptoException ex) {
      logger.error("deactivate: error", ex);
    }
  }

  @Override
  public void deactivate(
      IpcCallback ipcCallback, Success deactivationSuccess) {
    performDeactivation(deactivationSuccess);
  }

  @Override
  public void callVdaComponent(SlCommandProcessor processor, VdaClientIpcCallback delegate,
                               String url, JSONObject container,
                               SignatureButtonLabelHolder signatureButtonLabel,
                               VdaHelpTextHolder vdaHelpText) {
    this.processor = processor;

    // Errors from the first step go to processor.error. Later steps on the background thread
    // report through the same method reference.
    handleContainer(container, processor::error);
  }
}
