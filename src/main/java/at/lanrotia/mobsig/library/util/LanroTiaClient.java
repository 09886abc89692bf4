package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.constants.ServerResponseStatus;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.HttpResponse;
import at.lanrotia.mobsig.library.dataClasses.InnerMessageParser;
import at.lanrotia.mobsig.library.dataClasses.ServerInfo;
import at.lanrotia.mobsig.library.dataClasses.ServerMessageParser;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton HTTPS client for the signature server. Every connection times out after 15 s
 * connecting and 60 s reading. All requests use the library SSL socket factory, except the WebView
 * fallback, which uses the system trust store.
 */
public class LanroTiaClient {

    // class internals
    private static final Logger LOGGER = LoggerFactory.getLogger(LanroTiaClient.class);
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    // public fields
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    public static final String FIELD_CONTENT_TYPE = "Content-Type";
    public static final String FIELD_USER_AGENT = "User-Agent";

    public static final String TYPE_HTML = "text/html; charset=utf-8";
    public static final String TYPE_PDF = "application/pdf";
    public static final String TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String TYPE_FORM_JOSE = "application/jose";


    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static final class InstanceHolder {
        static final LanroTiaClient INSTANCE = new LanroTiaClient();
    }

    public static LanroTiaClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Built once when the class loads.
     */
    private static final String USER_AGENT = "Handy-Signatur-App/" + MobSigLibraryInfo.getVersionName();

    private LanroTiaClient() {
    }

    /**
     * Posts form data with a fresh nonce appended. The reply is accepted only if its outer
     * signature verifies against the public signing key of server and its inner message carries
     * the same nonce. Every parse or check failure is reported as INVALID_SIGNATURE. No reply, an
     * exception or a non-OK HTTP status (body left null) gives NETWORK_ERROR.
     */
    public ServerResponse postData(Context context, String server, String url, String postData) {
        String nonce = CryptoUtil.generateNonce();
        // Appended with a leading "&", so postData is expected to hold at least one form field
        // already; an empty postData yields a body starting with "&nonce=".
        postData += "&nonce=" + nonce;
        // When ThemeUtil.isOegv is true, URLs, request bodies and responses are kept out of the
        // log.
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("postData to : " + url + " with " + postData);
        }
        HttpResponse response = sendHttpPost(url, postData, TYPE_FORM_URLENCODED);

        if (response != null && response.response != null) {
            final ServerMessageParser parser = new ServerMessageParser();
            if (!parser.parse(response.response)) {
                LOGGER.error("Received response cannot be parsed");
                return new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
            }

            // The signature is checked before the inner message is read, so nothing from an
            // unverified reply is parsed further.
            if (!parser.isMessageValid(server)) {
                LOGGER.error("Received response with invalid signature");
                return new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
            }

            LOGGER.debug("Received response with valid signature");
            // Verify inner message and nonce
            String innerMessage = parser.getInnerMessage();
            InnerMessageParser innerMessageParser = new InnerMessageParser();
            if (!innerMessageParser.parse(innerMessage)) {
                LOGGER.error("inner message is invalid");
                return new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
            }

            // Ties the reply to this request: a reply carrying any other nonce is rejected.
            if (!innerMessageParser.isNonceValid(nonce)) {
                LOGGER.error("Received response with invalid nonce");
                return new ServerResponse(ServerResponseStatus.INVALID_SIGNATURE);
            }

            ServerResponse serverResponse = new ServerResponse(innerMessage, innerMessageParser.getCode(), response.httpStatusCode);
            if (!ThemeUtil.isOegv(context)) {
                LOGGER.debug("get data returns: " + response);
            }
            return serverResponse;
        }
        LOGGER.debug("Response is null");
        return new ServerResponse(ServerResponseStatus.NETWORK_ERROR);
    }

    /**
     * Posts a JOSE body and returns the raw reply; no signature or nonce check is done here.
     */
    public ServerResponse postJsonData(Context context, String url, String postData) {
        CryptoUtil.generateNonce();
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("postJsonData to : " + url + " with " + postData);
        }
        HttpResponse response = sendHttpPost(url, postData, TYPE_FORM_JOSE);

        // In whatever case the response is null or an exception from this method has been catched the result is null
        ServerResponse serverResponse;

        // Same null rule as postData: no reply, an exception or a non-OK status gives
        // NETWORK_ERROR.
        if (response != null && response.response != null) {
            serverResponse = new ServerResponse(response.response, response.httpStatusCode);
        } else {
            LOGGER.debug("Response is null");
            serverResponse = new ServerResponse(ServerResponseStatus.NETWORK_ERROR);
        }
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("get data returns: " + response);
        }
        return serverResponse;
    }

    /**
     * Send an HTTP get request to the given URL
     *
     * @param context the ApplicationContext to get some context information
     * @param url     the URL where the get request should be performed
     * @return the response of the server
     */
    public String getData(Context context, String url) {
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("getData() from: " + url);
        }
        // Null when the request throws or the status is not OK.
        String response = sendHttpGet(url);
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("getData() returns: " + response);
        }
        return response;
    }

    /**
     * Send an HTTP get request with given HttpsURLConnection
     *
     * @param context    the ApplicationContext to get some context information
     * @param connection the HttpsURLConnection where the get request should be performed
     * @return the response of the server
     */
    public String getData(Context context, HttpsURLConnection connection) {
        // The connection is used exactly as the caller configured it. No SSL factory, timeouts or
        // User-Agent are applied here. A failure is logged without connection details and gives
        // null.
        LOGGER.debug("getData()");
        String response = sendHttpGet(connection);
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("getData() returns: " + response);
        }
        return response;
    }

    public ServerInfo getServerInfo(String baseUrl) {
        LOGGER.debug("getServerInfo()");
        String url = SignatureServerConfig.getServerInfoURL(baseUrl);
        String serverResponse = sendHttpGet(url);
        // serverResponse is null when the request failed or the status was not OK, and it is
        // passed to fromJson as is.
        ServerInfo serverInfo = ServerInfo.fromJson(serverResponse);
        LOGGER.debug("getServerInfo() returns " + serverInfo);
        return serverInfo;
    }

    /**
     * process URI and return WebResourceResponse, loading the content with the library SSL store.
     * Falls back to the system SSL store on failure.
     *
     * @param request   url
     * @param errorPage HTML content shown if the content cannot be loaded
     * @return WebResourceResponse that embedds the loaded content from the server
     */
    public WebResourceResponse processRequest(Uri request, String errorPage) {
        LOGGER.debug("Processing URI " + request);
        HttpsURLConnection urlConnection = null;
        try {
            // On success the connection is not disconnected, because the WebView reads from its
            // input stream after this method returns.
            urlConnection = LanroTiaClient.getInstance().getHttpsURLConnection(request.toString());
            InputStream inputStream = urlConnection.getInputStream();
            String contentType = urlConnection.getContentType();
            String encoding = urlConnection.getContentEncoding();

            if (contentType != null) {
                LOGGER.debug("Received contentType: " + contentType);
                // Keeps only the MIME type, e.g. "text/html; charset=utf-8" becomes "text/html".
                if (contentType.contains(";")) {
                    contentType = contentType.split(";")[0].trim();
                }
                return getInstance().getWebResourceResponse(contentType, encoding, inputStream);
            } else {
                LOGGER.error("No contentType");
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            logConnectionDetails(urlConnection);
        }
        // Reached on a missing Content-Type or on any exception, including TLS handshake failures
        // with the library store.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        return processRequestWithSystemSslStore(request, errorPage);
    }

    /**
     * process URI and return WebResourceResponse, loading the content with the system SSL store.
     * If this fails, the given error page is returned.
     *
     * @param request   url
     * @param errorPage HTML content shown if the content cannot be loaded
     * @return WebResourceResponse that embedds the loaded content from the server
     */
    public WebResourceResponse processRequestWithSystemSslStore(Uri request, String errorPage) {
        LOGGER.debug("Processing URI " + request);
        HttpsURLConnection urlConnection = null;
        try {
            // No custom socket factory is set, so the platform default trust store checks the
            // server certificate.
            urlConnection = LanroTiaClient.getInstance().getHttpsURLConnectionWithSystemSslStore(request.toString());
            InputStream inputStream = urlConnection.getInputStream();
            String contentType = urlConnection.getContentType();
            String encoding = urlConnection.getContentEncoding();

            if (contentType != null) {
                LOGGER.debug("Received contentType: " + contentType);
                if (contentType.contains(";")) {
                    contentType = contentType.split(";")[0].trim();
                }
                return getInstance().getWebResourceResponse(contentType, encoding, inputStream);
            } else {
                LOGGER.error("No contentType");
            }

        } catch (Exception ex) {
            logConnectionDetails(urlConnection);
            LOGGER.error(ex.getMessage(), ex);
        }
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        try {
            // display an error page
            InputStream inputStream = new ByteArrayInputStream(errorPage.getBytes(CHARSET_UTF8));
            return new WebResourceResponse("text/html", CHARSET_UTF8, inputStream);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new WebResourceResponse(null, null, null);
        }
    }

    /**
     * Returned in place of any PDF body; connectAndGetData never reads a PDF response.
     */
    private static final String NO_PDF = "<head></head><body><H1>PDF Daten</H1></br>Bitte schauen Sie sich das "
            + "zu signierende PDF im Browser an</body>";


    /**
     * This method sends a HTTP POST request in order to connect to the server and return its
     * response
     *
     * @param urlString   the URL where the post request should be performed
     * @param urlArgs     a string contains the argument of the POST method
     * @param contentType the Content-Type field in the POST request
     * @return the response of the server and the HTTP status code
     */
    private HttpResponse sendHttpPost(String urlString, String urlArgs, String contentType) {
        // allow network access on the calling thread
        StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        // The policy stays set on the calling thread after this method returns.
        StrictMode.setThreadPolicy(newPolicy);
        // Stays null if any step throws, and callers treat null as a network failure.
        HttpResponse response = null;

        HttpsURLConnection connection = null;

        try {
            connection = getHttpsURLConnection(urlString, LanroTiaClient.METHOD_POST, contentType);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            OutputStream out = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, CHARSET_UTF8));
            writer.write(urlArgs);
            writer.flush();
            // Writer and stream are closed before the response is requested, so the whole body has
            // been sent.
            writer.close();
            out.close();

            response = connectAndGetData(connection);
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpPost()", e);
            logConnectionDetails(connection);
        }
        return response;
    }

    /**
     * This method sends a HTTP get request in order to connect to the server and return its response
     * using the library ssl store
     *
     * @param urlString the URL where the get request should be performed
     * @return the response of the server
     */

    private String sendHttpGet(String urlString) {
        String serverResponse = null;
        HttpsURLConnection connection = null;
        try {
            // Uses the library SSL store. Gives null on an exception or a non-OK status.
            connection = getHttpsURLConnection(urlString, LanroTiaClient.METHOD_GET, TYPE_HTML);
            HttpResponse response = connectAndGetData(connection);
              if (response != null) {
                serverResponse = response.response;
            }
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpGet()", e);
            logConnectionDetails(connection);
        }
        return serverResponse;
    }

    /**
     * This method sends a HTTP get request in order to connect to the server and return its response
     *
     * @param connection the HttpURLConnection object, on which the get request should be performed
     * @return the response of the server
     */

    private String sendHttpGet(HttpsURLConnection connection) {
        String serverResponse = null;
        try {
              HttpResponse response = connectAndGetData(connection);
              if (response != null) {
                serverResponse = response.response;
            }
        } catch (Exception e) {
            LOGGER.error("Exception in sendHttpGet()", e);
        }
        return serverResponse;
    }

    /**
     * This method connects to the server and processes its response depending on the http status
     * code. If the http status code is ok, we get the response data from the server
     *
     * @param connection the HttpURLConnection object, on which this method should perform
     * @return an HttpResponse object, which contains the response data from the server and its http
     * status code
     * @throws IOException an IOException
     */
    private static HttpResponse connectAndGetData(HttpsURLConnection connection) throws IOException {
        // Only an OK status fills contentType and the body. For any other status both stay null
        // and only httpStatusCode is set.
        HttpResponse serverResponse = new HttpResponse();
        connection.connect();
        serverResponse.httpStatusCode = connection.getResponseCode();
        LOGGER.debug("Received response code " + serverResponse.httpStatusCode);
        if (serverResponse.isHttpOk()) {
            serverResponse.contentType = connection.getContentType();
            if (serverResponse.isPdf()) {
                serverResponse.response = NO_PDF;
            } else {
                serverResponse.response = LanroTiaClient.readResponse(connection);
            }
        }
        return serverResponse;
    }

    /**
     * This method reads the response data from the server
     *
     * @param connection the HttpURLConnection object, on which this method should perform
     * @return the response data as a String object
     * @throws IOException an IOException
     */
    private static String readResponse(HttpsURLConnection connection) throws IOException {
        // Lines are joined with no separator, so line breaks in the body are dropped: "a\nb"
        // becomes "ab". Reads through an 8192-char buffer.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()),
                DEFAULT_BUFFER_SIZE);
        String response = "";
        try {
            String line = in.readLine();
            while (line != null) {
                response = response.concat(line);
                line = in.readLine();
            }
        } finally {
            in.close();
        }
        return response;
    }

    /**
     * This method does some configuration for the HttpsURLConnection and create new object of this
     * class
     *
     * @param urlString the URL where the get request should be performed
     * @return a HttpsURLConnection object
     * @throws IOException              IOException
     * @throws KeyStoreException        KeyStoreException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException   KeyManagementException
     */
    private HttpsURLConnection getHttpsURLConnection(String urlString) throws IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // No request method or Content-Type is set, so the HttpURLConnection default, GET,
        // applies.
        URL urlObject = new URL(urlString);
        final HttpsURLConnection connection = (HttpsURLConnection) urlObject.openConnection();

        SSLFactory sslFactory = SSLFactory.getInstance();

        connection.setSSLSocketFactory(sslFactory.getSocketFactory());
        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    /**
     * This method does some configuration for the HttpsURLConnection and create new object of this
     * class
     *
     * @param urlString the URL where the get request should be performed
     * @return a HttpsURLConnection object
     * @throws IOException              IOException
     * @throws KeyStoreException        KeyStoreException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException   KeyManagementException
     */
    private HttpsURLConnection getHttpsURLConnectionWithSystemSslStore(String urlString) throws IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        URL urlObject = new URL(urlString);
        final HttpsURLConnection connection = (HttpsURLConnection) urlObject.openConnection();

        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    /**
     * This method does some configuration for the HttpsURLConnection and create new object of this
     * class
     *
     * @param urlString   the URL where the connection should be performed
     * @param method      the given method for the connection
     * @param contentType the given content type of the connection
     * @return a HttpsURLConnection object
     * @throws IOException              IOException
     * @throws KeyStoreException        KeyStoreException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException   KeyManagementException
     */
    public static HttpsURLConnection getHttpsURLConnection(String urlString, String method, String contentType) throws IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        URL urlObject = new URL(urlString);
        final HttpsURLConnection connection = (HttpsURLConnection) urlObject.openConnection();

        SSLFactory sslFactory = SSLFactory.getInstance();

        connection.setSSLSocketFactory(sslFactory.getSocketFactory());
        // Must happen before connecting; it is set here, while the connection is still unopened.
        connection.setRequestMethod(method);
        connection.setRequestProperty(FIELD_USER_AGENT, USER_AGENT);
        connection.setRequestProperty(FIELD_CONTENT_TYPE, contentType);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    /**
     * this helper creates a WebResourceResponse
     *
     * @param mimeType    the content's MIME type
     * @param encoding    the content's encoding
     * @param inputStream the data stream that represents the content
     * @return an instance of the {@link WebResourceResponse} which handles the loaded content
     */
    private WebResourceResponse getWebResourceResponse(String mimeType, String encoding, InputStream inputStream) {
        return new WebResourceResponse(mimeType, encoding, inputStream);
    }

    /**
     * helping method for displaying connection details in logs
     *
     * @param connection connection
     */
    private void logConnectionDetails(HttpsURLConnection connection) {
        // getCipherSuite and getServerCertificates throw if the connection was never established;
        // that is caught and only its message is logged. Each certificate is logged as Base64 of
        // its DER encoding.
        LOGGER.debug("Connection details");
        if (connection != null) {
            try {
                LOGGER.debug("use cipher suite was " + connection.getCipherSuite());
                Certificate[] certs = connection.getServerCertificates();
                for (Certificate cert : certs) {
                    LOGGER.debug(Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT));
                }
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage());
            }
        } else {
            LOGGER.debug("connection == null");
        }
    }
}
