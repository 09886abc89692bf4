/*
 * Inserts a space between each character of a code, so "123" becomes "1 2 3".
 */
package at.lanrotia.mobsig.library.util;

public final class AccessibilityUtil {
    public static String formatTan(String tan) {
        return tan.replace("", " ").trim();
    }

    public static String formatReferenceValue(String referenceValue) {
        return formatTan(referenceValue);
    }
}
