/*
 * Stand-in for ksoap2 (org.ksoap2.transport), which no registry here serves: an HTTP answer that
 * carries no SOAP envelope.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
