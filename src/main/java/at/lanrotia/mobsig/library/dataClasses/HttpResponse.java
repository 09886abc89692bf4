package at.lanrotia.mobsig.library.dataClasses;

/**
 * Raw HTTP result: status code, and for status 200 the content type and body.
 */
public class HttpResponse {
    public int httpStatusCode = 0;
    public String response = null;
    public String contentType = null;

    public boolean isHttpOk() {
        return httpStatusCode == 200;
    }

    public boolean isPdf() {
        return contentType != null && contentType.contains("application/pdf");
    }

    @Override
    public String toString() {
        return "HttpResponse{" + httpStatusCode + ", " + contentType + ", " + response + "}";
    }
}
