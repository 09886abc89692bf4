/*
 * Stand-in for ksoap2 (org.ksoap2.transport), which no registry here serves: posts a SOAP 1.1
 * envelope over HttpURLConnection and reads the answer (200, or a 500 with an XML fault) into the
 * envelope; any other status throws HttpResponseException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    private final Proxy proxy;
    private final String url;
    private final int timeout;
    /** Kept for callers; nothing extra is recorded. */
    public boolean debug;

    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        this.proxy = proxy;
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * This stub returns nothing, while the ksoap2 call returns the answer's HTTP headers as a
     * List.
     */
    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(request, "UTF-8");
        envelope.write(xml);
        xml.endDocument();
        byte[] body = request.toByteArray();

        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // This stub wraps a given action in double quotes; ksoap2 sends it unchanged and sends
            // a quoted empty string only when it is null.
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            if (headers != null) {
                for (HeaderProperty header : headers) connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            String type = String.valueOf(connection.getContentType());
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream()
                    : status == HttpURLConnection.HTTP_INTERNAL_ERROR && type.contains("xml") ? connection.getErrorStream()
                    : null;
            if (in == null) throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
            try (InputStream answer = in) {
                KXmlParser parser = new KXmlParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(answer, null);
                envelope.parse(parser);
            }
        } finally {
            connection.disconnect();
        }
    }
}
