/*
 * Immutable name/value pair; AuthClient's interceptor skips pairs in which either part is null.
 */
package at.prilara.authclient;

/** Simple Header name/value pair */
public class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
