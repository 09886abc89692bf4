/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry here serves: an HTTP header sent with a SOAP
 * call. Only the members the code calls.
 */
package org.ksoap2;

public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
