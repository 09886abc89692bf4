/*
 * IOException carrying an HTTP status code and URL, both also put into the message;
 * ExceptionUtils.wrapException treats it as a network failure.
 */
package at.prilara.common.exception.internal;

import java.io.IOException;

public class HttpStatusException extends IOException {

    public final int code;

    public final String url;

    public HttpStatusException(int code, String url) {
        // Example: code 503 gives "HTTP status 503, URL " followed by the url, or by "null" when
        // url is null.
        super(String.format("HTTP status %d, URL %s", code, url));
        this.code = code;
        this.url = url;
    }

    public int getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }
}
