package at.prilara.bindingclient;

import android.net.Uri;
import android.util.Base64;

import at.prilara.authclient.LogHelper;
import at.prilara.authclient.StringBuilderHelper;
import at.prilara.bindingclient.data.BindingDeviceInfo;
import at.prilara.bindingclient.data.BindingParams;
import at.prilara.bindingclient.data.BindingPostRequest;
import at.prilara.bindingclient.data.BindingPostResponse;
import at.prilara.bindingclient.data.QrCodeContent;
import at.prilara.common.AppIdService;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.BindingEnvironment;
import at.prilara.common.BindingInformation;
import at.prilara.common.ContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.exception.detail.BindingExistsException;
import at.prilara.common.exception.detail.QrCodeException;
import at.prilara.common.exception.general.BindingClientException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.JwtSignatureVerifier;
import at.prilara.utils.KeyStoreService;
import at.prilara.utils.SimpleCookieJar;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the binding protocol between a binding service and a client device.
 */
public class BindingClient {

    public static final Logger logger = LoggerFactory.getLogger(BindingClient.class);

    public final Delegate delegate;
    public final KeyStoreService keyStoreService;
    public final HttpClientBuilder httpClientBuilder;
    public final AppIdService appIdService;
    public final RevocationService revocationService;
    public final ContextAdapter contextAdapter;
    public final JwtSignatureVerifier signatureVerifier;

    /**
     * Constructor for the client.
     *
     * @param delegate          Callback called when user interaction is needed for the service to continue
     * @param keyStoreService   Platform-depend cryptographic operations.
     * @param appIdService      For fetching the previous and current application IDs.
     * @param revocationService For storing the revocation token and revoking the binding.
     * @param httpClientBuilder For calling the binding service.
     * @param signatureVerifier For verifying the signed QR code content.
     * @param contextAdapter    For retrieving information about the running Android system.
     */
    public BindingClient(Delegate delegate, KeyStoreService keyStoreService, AppIdService appIdService,
                         RevocationService revocationService, HttpClientBuilder httpClientBuilder,
                         JwtSignatureVerifier signatureVerifier, ContextAdapter contextAdapter) {
        this.delegate = delegate;
        this.keyStoreService = keyStoreService;
        this.appIdService = appIdService;
        this.revocationService = revocationService;
        this.httpClientBuilder = httpClientBuilder;
        this.signatureVerifier = signatureVerifier;
        this.contextAdapter = contextAdapter;
    }

    /**
     * Does a binding creation or rebinding protocol with the binding service.
     *
     * <p>This includes creating a key pair, generating a CSR and sending it to the binding service. The
     * {@link Delegate} might be called to get a AuthHandler token.
     *
     * <p>The {@code callback} will be called back if everything is executed successfully.
     *
     * @param serviceUrl The URL of the binding service as base for subsequent calls
     * @param callback   Called when the binding was created
     * @param error      Called when an error occurred
     */
    public void getBinding(String serviceUrl, Success callback, Error error) {
        startBinding(serviceUrl, BindingAuthMethod.VDA, callback, error);
    }

    /**
     * Does a binding creation or rebinding protocol with the binding service.
     *
     * <p>This includes creating a key pair, generating a CSR and sending it to the binding service. The
     * {@link Delegate} might be called to get a AuthHandler token.
     *
     * <p>The {@code callback} will be called back if everything is executed successfully.
     *
     * @param qrCodeUrl The URL that was read from a QR code
     * @param callback  Called when the binding was created
     * @param error     Called when an error occurred
     */
    public void getBindingWithQrCode(String qrCodeUrl, Success callback, Error error) {
        LogHelper.logConcatenated("getBindingWithQrCode: Starting: ", qrCodeUrl, logger);
        String serviceUrl;
        try {
            QrCodeContent qrCodeContent = fetchQrCodeContent(qrCodeUrl);
            serviceUrl = qrCodeContent.getBindingService();
            // The JWT is handed to the delegate before startBinding, so it is already set when the
            // delegate is asked to authenticate.
            delegate.setJwtValue(qrCodeContent.getEncryptedJwt());
        } catch (Throwable e) {
            logger.error("getBindingWithQrCode: error extracting values from QR code", e);
            error.error(BindingClientException.build(e, contextAdapter));
            return;
        }
        startBinding(serviceUrl, BindingAuthMethod.QR_CODE, callback, error);
    }

    /**
     * Fetches the QR code target and returns its verified payload. The HTTP status is not checked:
     * whatever body comes back must parse as a JWS and pass verification, otherwise a
     * QrCodeException is thrown. A null body is an IOException instead.
     */
    public final QrCodeContent fetchQrCodeContent(String qrCodeUrl) throws IOException, QrCodeException {
        // This client keeps the builder's redirect setting and has no cookie jar; only the header
        // interceptor is added.
        OkHttpClient qrCodeClient = httpClientBuilder.getBuilder()
                .addInterceptor(this::addRequestedWithHeader).build();
        Request request = new Request.Builder().url(qrCodeUrl).get().build();
        Call call = qrCodeClient.newCall(request);
        Response response = call.execute();
        String jws;
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Body is null");
        } else {
            // string() reads the whole body and closes it.
            jws = body.string();
        }

        try {
            // Is it a JWT? (Yes it should.)
            JWSObject jwsObject = JWSObject.parse(jws);
            signatureVerifier.verify("qrBinding", jwsObject);

            // The payload is parsed only after verify has returned without throwing.
            return QrCodeContent.parse(new JSONObject(jwsObject.getPayload().toJSONObject()));
        } catch (Exception e) {
            logger.warn("extractValuesFromQrCode failed", e);
            throw new QrCodeException(e);
        }
    }

    /**
     * Does a binding creation or rebinding protocol with the binding service.
     *
     * <p>This includes creating a key pair, generating a CSR and sending it to the binding service. The
     * {@link Delegate} might be called to get a AuthHandler token.
     *
     * <p>The {@code callback} will be called back if everything is executed successfully.
     *
     * @param serviceUrl The URL of the binding service as base for subsequent calls
     * @param callback   Called when the binding was created
     * @param error      Called when an error occurred
     */
    public void getBindingWithEidasQrCode(String serviceUrl, Success callback, Error error) {
        startBinding(serviceUrl, BindingAuthMethod.EIDAS, callback, error);
    }

    /**
     * Runs the protocol with one client for all steps. Redirects are not followed so
     * executeRequestForBody can inspect Location headers. The fresh cookie jar keeps the session
     * across the params call, the CSR post and any resume after authentication, because the same
     * client is passed into BindingResumeCallback.
     */
    public final void startBinding(String serviceUrl, BindingAuthMethod bindingAuthMethod, Success callback, Error error) {
        LogHelper.logConcatenated("getBinding: Starting: ", serviceUrl, logger);
        OkHttpClient httpClient = httpClientBuilder.getBuilder()
                .addInterceptor(this::interceptWithRequestedWithHeader)
                .followRedirects(false)
                .cookieJar(new SimpleCookieJar())
                .build();

        try {
            // Do we already have a key? Then don't do this
            if (getBindingSubject() != null) {
                throw new BindingExistsException();
            }

            fetchParamsAndGenerateKeys(serviceUrl, httpClient, bindingAuthMethod, callback, error);
        } catch (Throwable t) {
            // Only synchronous failures land here. Errors after key generation, inside the CSR
            // callbacks, are reported there.
            if (t instanceof ResponseException) {
                logger.info("getBinding: Need Saml auth", t);

                // SAML redirect: the delegate authenticates and then resumes with the same client
                // and cookies.
                delegate.callAgainAfterSamlAuth(((ResponseException) t).detail, error,
                        new BindingResumeCallback(this, httpClient, serviceUrl, bindingAuthMethod,
                                callback, error));
            } else {
                logger.error("getBinding: error", t);

                error.error(BindingClientException.build(t, contextAdapter));
            }
        }
    }

    public final void fetchParamsAndGenerateKeys(String serviceUrl, OkHttpClient httpClient, BindingAuthMethod bindingAuthMethod, Success callback, Error error) throws Exception {
        // step1: Get params
        //
        Uri.Builder uri = Uri.parse(serviceUrl).buildUpon().appendPath(BindingConstants.PARAM_JOSE_PARAMS).appendQueryParameter(BindingConstants.PARAM_OS, "android").appendQueryParameter(BindingConstants.PARAM_PACKAGE_NAME, contextAdapter.getPackageName());
        String url = uri.toString();
        String jws = executeRequestForBody(httpClient,
                new Request.Builder().url(url).addHeader("Accept", "application/json").get()
                        .build()).string();
        JWSObject jwsObject = JWSObject.parse(jws);
        logger.debug("step1GetParams: from " + url + " get " + jwsObject.getParsedString());

        BindingParams bindingParams = BindingParams.parse(new JSONObject(jwsObject.getPayload().toJSONObject()));
        logger.debug("step2GenerateKeyPair: " + bindingParams);
        Number rsaLength = bindingParams.getRsaLength();
        String curveName = bindingParams.getCurveName();
        byte[] attestationChallenge = bindingParams.getAttestationChallenge();
        // Without a challenge from the server, the subject's UTF-8 bytes are used as the
        // attestation challenge.
        if (attestationChallenge == null || attestationChallenge.length == 0) {
            attestationChallenge = bindingParams.getSubject().getBytes(StandardCharsets.UTF_8);
        }
        KeyPair keyPair;
        // A positive rsaLength takes precedence over curveName. RSA accepts only 2048; otherwise
        // only "secp256r1" is accepted, as a 256-bit EC key. Anything else, including neither
        // being set, throws CryptoException.
        if (rsaLength != null && rsaLength.intValue() > 0) {
            // generate an RSA key pair
            int rsaLengthInt = rsaLength.intValue();
            switch (rsaLengthInt) {
                case 2048:
                    keyPair = keyStoreService.generateKeyPair(rsaLengthInt, "RSA", true, -1, attestationChallenge);
                    break;
                default:
                    logger.error("generateRsaKeyPair: unsupported RSA length " + rsaLength);
                    throw new CryptoException("Unsupported RSA length");
            }
        } else if (Objects.equals(curveName, "secp256r1")) {
            // generate an EC key pair of the requested curve
            keyPair = keyStoreService.generateKeyPair(256, "EC", true, -1, attestationChallenge);
        } else {
            logger.error("generateEcKeyPair: unsupported EC curve " + curveName);
            throw new CryptoException("Unsupported EC curve");
        }
        requestCsr(serviceUrl, httpClient, jwsObject, keyPair, bindingAuthMethod, callback, error);
    }

    /**
     * Step 3. The params are parsed again from the JWS. CSR generation reports through the
     * callbacks, not through exceptions from this method.
     */
    public final void requestCsr(String serviceUrl, OkHttpClient httpClient,
                            JOSEObject paramsJws, KeyPair keyPair,
                            BindingAuthMethod bindingAuthMethod, Success callback, Error error) {
        // step3: Generate CSR
        //
        BindingParams bindingParams = BindingParams.parse(new JSONObject(paramsJws.getPayload().toJSONObject()));
        String postUrl = bindingParams.getPostUrl();
        String subject = bindingParams.getSubject();
        Uri.Builder uri = Uri.parse(serviceUrl).buildUpon().appendEncodedPath(postUrl);
        String url = uri.build().toString();

        KeyStoreService.GenerateCsrCallback cryptoCallback = csr ->
                handleCsrCallback(paramsJws, httpClient, url, callback, serviceUrl, error, bindingAuthMethod, csr);
        KeyStoreService.CallbackError cryptoCallbackError = e -> reportCsrError(error, e);

        keyStoreService.generateCsr(keyPair, subject, -1, cryptoCallback, cryptoCallbackError);
    }

    /**
     * Maps postCsr outcomes. An authHandler redirect hands over to the delegate. A redirect back
     * to the same URL or path finishes through resumeBindingWithAuthHandler. Everything else goes
     * to the error callback.
     */
    private void handleCsrCallback(JOSEObject paramsJws, OkHttpClient httpClient,
                                   String url, Success callback, String serviceUrl,
                                   Error error, BindingAuthMethod bindingAuthMethod, PKCS10CertificationRequest csr) {
        try {
            postCsr(csr, paramsJws, httpClient, url, callback);
        } catch (ServerErrorException e) {
            logger.info("CryptoCallback: Need Auth", e);

            // Needs a AuthHandler token
            delegate.callAgainAfterAuth(serviceUrl, e.detail, error,
                    new BindingResumeCallback(this, httpClient, serviceUrl, bindingAuthMethod, callback, error),
                    bindingAuthMethod);
        } catch (RedirectException e1) {
            // Server redirects us to somewhere else after binding
            try {
                resumeBindingWithAuthHandler(httpClient, e1.detail, callback);
            } catch (Exception e2) {
                // error during the above call, we give up
                logger.error("CryptoCallback: error", e2);
                error.error(BindingClientException.build(e2, contextAdapter));
            }

        } catch (Throwable t) {
            logger.error("CryptoCallback: error", t);

            error.error(BindingClientException.build(t, contextAdapter));
        }
    }

    private void reportCsrError(Error error, Throwable e) {
        logger.error("step3GenerateCsr: error", e);
        error.error(BindingClientException.build(e, contextAdapter));
    }

    /**
     * Step 4. The attestation chain is loaded here, after the key pair exists. Logout is called
     * before storing, so it happens even if storing then throws.
     */
    public final void postCsr(PKCS10CertificationRequest csr, JOSEObject paramsJws, OkHttpClient httpClient, String url, Success callback) throws Exception {
        // step4: Post CSR
        //
        LogHelper.logConcatenated("step4PostCsr: ", url, logger);

        List<X509CertificateHolder> attestationCertChain = keyStoreService.loadAttestationChain();

        String nameFromUserSettings = contextAdapter.getDeviceFriendlyName();
        BindingDeviceInfo deviceInfo = new BindingDeviceInfo("android", contextAdapter.getPackageName(),
                contextAdapter.getOsVersion(), contextAdapter.getPatchLevel(), nameFromUserSettings);

        BindingPostRequest postRequest = new BindingPostRequest(paramsJws.serialize(), deviceInfo,
                csr, attestationCertChain, appIdService.getPreviousAppId(), appIdService.getCurrentAppId());
        BindingPostResponse bindingPostResponse = postForResponse(httpClient, url, postRequest.toJsonObject().toString());

        // Unbind binding service
        callLogoutUrl(httpClient, bindingPostResponse.getLogoutUrl());

        storeBindingResponse(bindingPostResponse, callback);
    }

    /**
     * The revocation token is stored first. If the certificate then fails to parse or store, the
     * exception propagates with the token already saved. The callback runs only after both stores
     * succeed.
     */
    public final void storeBindingResponse(BindingPostResponse bindingResponse, Success callback) throws Exception {
        // general: Store revocation token of new binding
        revocationService.store(bindingResponse.getRevocationToken());

        // Store binding certificate
        X509CertificateHolder certificateHolder = new X509CertificateHolder(bindingResponse.getCertificate());
        keyStoreService.storeBinding(certificateHolder);

        String base64Stored = Base64.encodeToString(certificateHolder.getEncoded(), Base64.NO_WRAP);
        logger.debug("storeBinding: Stored " + base64Stored);

        // General: Call callback
        callback.success(toBindingInformation(certificateHolder));
    }

    /**
     * Finishes the binding by posting to the given URL extended by the current and previous application IDs.
     *
     * @param httpClient HTTP client which uses the cookies of the running binding
     * @param serviceUrl URL to post to
     * @param callback   Called when the binding was stored
     * @throws Exception Error
     */
    public final void resumeBindingWithAuthHandler(OkHttpClient httpClient, String serviceUrl, Success callback) throws Exception {
        LogHelper.logConcatenated("resumeBindingWithAuthHandlerResponse: ", serviceUrl, logger);

        String currentAppId = appIdService.getCurrentAppId();
        String previousAppId = appIdService.getPreviousAppId();

        Uri.Builder uri = Uri.parse(serviceUrl).buildUpon().appendPath(currentAppId).appendPath(previousAppId);
        String url = uri.toString();

        BindingPostResponse bindingPostResponse = postForResponse(httpClient, url, "");

        // Unbind binding service
        callLogoutUrl(httpClient, bindingPostResponse.getLogoutUrl());

        storeBindingResponse(bindingPostResponse, callback);
    }

    /**
     * A null URL skips logout. Only IOException is ignored; a malformed URL makes Request.Builder
     * throw IllegalArgumentException, which propagates.
     */
    public final void callLogoutUrl(OkHttpClient httpClient, String logoutUrl) {
        LogHelper.logConcatenated("step5CallLogout: ", logoutUrl, logger);

        if (logoutUrl == null) {
            return;
        }

        try {
            Request logoutRequest = new Request.Builder().url(logoutUrl).addHeader("Accept", "application/json").get().build();
            httpClient.newCall(logoutRequest).execute().close();
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * Revokes a binding.
     *
     * <p>The {@code callback} is called after the binding was revoked.
     *
     * @param callback          Called when revoking is successfully done
     * @param noBindingCallback Called on error and when no binding was available
     */
    public void revokeBinding(boolean tryRemoteRevocation, Success callback, NoBinding noBindingCallback) {
        try {
            logger.debug("revokeBinding: Starting");

            // general: Get certificate
            X509CertificateHolder certificate = keyStoreService.loadCertificate();
            if (certificate == null) {
                noBindingCallback.noBinding();
                return;
            }

            BindingInformation bindingInformation = toBindingInformation(certificate);

            // Call other binded services
            revocationService.revokeBinding(tryRemoteRevocation);

            logger.debug("revokeBinding: Success");

            callback.success(bindingInformation);
        } catch (Throwable t) {
            logger.warn("revokeBinding: error", t);

            noBindingCallback.noBinding();
        }
    }

    /**
     * Destroys the local binding and revokes it.
     *
     * @param callback          Called when revoking is successfully done
     * @param noBindingCallback Called on error and when no binding was available
     */
    public void destroyBinding(boolean tryRemoteRevocation, Success callback, NoBinding noBindingCallback) {
        try {
            logger.debug("destroyBinding: Starting");

            // general: Get certificate
            X509CertificateHolder certificate = keyStoreService.loadCertificate();
            if (certificate == null) {
                noBindingCallback.noBinding();
                return;
            }

            BindingInformation bindingInformation = toBindingInformation(certificate);

            keyStoreService.destroyBinding();

            // Call other binded services
            revocationService.revokeBinding(tryRemoteRevocation);

            logger.debug("destroyBinding: Success");

            callback.success(bindingInformation);
        } catch (Throwable t) {
            logger.warn("destroyBinding: error", t);

            noBindingCallback.noBinding();
        }
    }

    /**
     * The service URL comes from revocationService, not from the certificate.
     */
    public final BindingInformation toBindingInformation(X509CertificateHolder certificate) {
        BindingEnvironment environment = resolveEnvironment(certificate);
        String subject = certificate.getSubject().toString();
        Date notBefore = certificate.getNotBefore();
        Date notAfter = certificate.getNotAfter();
        String bindingServiceUrl = revocationService.getBindingServiceUrl();
        return new BindingInformation(notAfter, notBefore, bindingServiceUrl, subject, environment);
    }

    /**
     * Discovers the environment from the certificate
     *
     * @return The environment (P for production, Q or T). If this environment can't be determined,
     * P is returned.
     */
    public final BindingEnvironment resolveEnvironment(X509CertificateHolder certificate) {
        for (X500Name name : Arrays.asList(certificate.getSubject(), certificate.getIssuer())) {
            Iterable<String> ouValues = getRdnValues(name, BCStyle.OU);

            for (String organizationUnit : ouValues) {
                if (organizationUnit.startsWith("T-") || organizationUnit.equals("T")) {
                    return BindingEnvironment.T;
                } else if (organizationUnit.startsWith("Q-") || organizationUnit.equals("Q")) {
                    return BindingEnvironment.Q;
                }
            }

            Iterable<String> cnValues = getRdnValues(name, BCStyle.CN);

            for (String cn : cnValues) {
                if (cn.startsWith("T-")) {
                    return BindingEnvironment.T;
                } else if (cn.startsWith("Q-")) {
                    return BindingEnvironment.Q;
                }
            }

        }

        return BindingEnvironment.P;
    }

    /**
     * Collects every value of the given attribute type; it is also called with CN.
     * Backslashes from IETFUtils escaping are removed, so "a\,b" becomes "a,b".
     * The result is empty when the name has no such attribute.
     */
    public final Iterable<String> getRdnValues(X500Name name, ASN1ObjectIdentifier attributeType) {
        RDN[] rdns = name.getRDNs(attributeType);
        ArrayList<String> values = new ArrayList<>(rdns.length);
        for (RDN rdn : rdns) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (attributeType.equals(atv.getType())) {
                    values.add(IETFUtils.valueToString(atv.getValue()).replace("\\", ""));
                }
            }
        }
        return values;
    }

    /**
     * Returns a string of the current binding's subject, if such a binding exists. Otherwise returns
     * {@code null}.
     */
    public String getBindingSubject() {
        try {
            X509CertificateHolder certificate = keyStoreService.loadCertificate();
            if (certificate != null) {
                String subject = certificate.getSubject().toString();
                logger.debug("getBindingSubject: " + subject);
                return subject;
            } else {
                logger.debug("getBindingSubject: " + null);
                return null;
            }
        } catch (Throwable t) {
            logger.debug("getBindingSubject: " + null);
            return null;
        }
    }

    public BindingInformation getBindingInformation() {
        try {
            X509CertificateHolder certificate = keyStoreService.loadCertificate();
            if (certificate != null) {
                BindingInformation information = toBindingInformation(certificate);
                logger.debug("getBindingInformation: " + information);
                return information;
            } else {
                logger.debug("getBindingInformation: " + null);
                return null;
            }
        } catch (Throwable t) {
            logger.debug("getBindingInformation: " + null);
            return null;
        }
    }

    /**
     * Returns null, not P, when there is no certificate or loading fails.
     */
    public BindingEnvironment getBindingEnvironment() {
        try {
            X509CertificateHolder certificate = keyStoreService.loadCertificate();
            if (certificate != null) {
                BindingEnvironment environment = resolveEnvironment(certificate);
                logger.debug("getBindingEnvironment: " + environment);
                return environment;
            } else {
                logger.debug("getBindingEnvironment: " + null);
                return null;
            }
        } catch (Throwable t) {
            logger.debug("getBindingEnvironment: " + null);
            return null;
        }
    }

    /**
     * isValidOn includes both bounds. No certificate or a load failure gives false.
     */
    public boolean isBindingValidCurrently() {
        try {
            X509CertificateHolder certificate = keyStoreService.loadCertificate();
            if (certificate != null) {
                boolean valid = certificate.isValidOn(new Date());
                logger.debug("isBindingValidCurrently: " + valid);
                logger.debug("isBindingValidCurrently: Not before: " + certificate.getNotBefore() +
                        ", not after " + certificate.getNotAfter());
                return valid;
            } else {
                return false;
            }
        } catch (Throwable t) {
            logger.debug("isBindingValidCurrently: " + null);
            return false;
        }
    }

    /**
     * Checks if {@link KeyStoreService#isKeySuitableForJwtAuth()}.
     *
     * @return {@code true} if key does not needs migration
     */
    public boolean useJwtAuthWithBindingKey() {
        try {
            return keyStoreService.isKeySuitableForJwtAuth();
        } catch (CryptoException e) {
            logger.warn("useJwtAuthWithBindingKey: error", e);
            return false;
        }
    }

    /**
     * Determines if the binding key needs a migration step.
     *
     * @return {@code true} if the migration is needed, {@code false} otherwise
     */
    public boolean bindingKeyNeedsMigration201904() {
        try {
            return !keyStoreService.isKeySuitableForJwtAuth();
        } catch (CryptoException e) {
            logger.warn("useJwtAuthWithBindingKey: error", e);
            return false;
        }
    }

    public final String simplifyUrlPath(String path) {
        // remove the last part of the URL
        String[] split = path.split("/");

        StringBuilder simplifiedPathBuilder = new StringBuilder(split[0]);
        for (String part : split) {
            if (!path.startsWith(part)) {
                if (path.endsWith(part)) {
                    // The last part of the URL is not added to the simplified path
                    return simplifiedPathBuilder.toString();
                }
                simplifiedPathBuilder.append("/").append(part);
            }
        }
        return simplifiedPathBuilder.toString();
    }

    /**
     * Adds the Header "X-Requested-With" to a HTTP request
     *
     * @param chain HTTP interceptor chain
     * @return The response for the added header
     * @throws IOException Error
     */
    private Response addRequestedWithHeader(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .addHeader("X-Requested-With", "Android Binding Library 2.0.18")
                .build());
    }

    private Response interceptWithRequestedWithHeader(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .addHeader("X-Requested-With", "Android Binding Library 2.0.18")
                .build());
    }

    /**
     * Executes the request and returns its body. Redirects to authentication pages or back to the
     * same page are reported by exceptions.
     */
    public final ResponseBody executeRequestForBody(OkHttpClient httpClient, Request request) throws Exception {
        logger.debug("getResponseBody: " + request);
        Response response = httpClient.newCall(request).execute();
        String location = response.header("Location");
        if (response.isRedirect() && location != null) {
            // SAML authentication is needed
            if (location.contains("/SAML2/Redirect/") || location.contains("SAMLRequest=")
                    || location.contains("auth/eds")) {
                response.close();
                throw new ResponseException(location);
            }
            Headers headers = response.headers();
            // AuthHandler authentication is needed
            if ((location.contains("authHandler") || location.contains("?token="))
                    && Objects.equals(headers.get("X-authHandlerOp"), "start")) {
                response.close();
                throw new ServerErrorException(location);
            }
            if (request.url().equals(HttpUrl.parse(location))) {
                response.close();
                throw new RedirectException(location);
            }
            if (simplifyUrlPath(request.url().toString()).equals(simplifyUrlPath(location))) {
                response.close();
                throw new RedirectException(location);
            }
        }
        if (!response.isSuccessful()) {
            logger.error("HTTP status {} on URL {}", response.code(), request.url());
            response.close();
            throw new IOException(StringBuilderHelper.builderFor("HTTP status ").append(response.code()).toString());
        }
        ResponseBody body = response.body();
        // contentLength is -1 when unknown, so only an explicitly empty body is rejected. The body
        // is returned unread, and the caller must consume it.
        if (body == null || body.contentLength() == 0L) {
            logger.error("No valid response from URL {}", request.url());
            throw new IOException("No valid response");
        }
        return body;
    }

    public final BindingPostResponse postForResponse(OkHttpClient httpClient, String bindingServiceUrl, String postBody) throws Exception {
        // The charset in the media type makes OkHttp encode the string as UTF-8.
        RequestBody body = RequestBody.create(postBody, MediaType.parse("application/json; charset=utf-8"));
        ResponseBody responseBody = executeRequestForBody(httpClient,
                new Request.Builder().url(bindingServiceUrl).addHeader("Accept", "application/json").post(body).build()
        );
        return BindingPostResponse.parse(responseBody.string());
    }

    /**
     * Callback for the binding protocol methods.
     */
    public interface Success {

        /**
         * Callback called when the binding process was successfully done.
         * No exceptions happened.
         *
         * @param bindingInformation Public information about the binding
         */
        void success(BindingInformation bindingInformation);
    }

    /**
     * Callback for the binding protocol methods when no binding is active.
     */
    public interface NoBinding {

        /**
         * Callback called when there was no binding or an error occurred.
         */
        void noBinding();
    }
}
