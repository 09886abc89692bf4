/*
 * Creates a StringBuilder that already holds the given part, ready for further appends.
 */
package at.prilara.authclient;

public final class StringBuilderHelper {
    public static StringBuilder builderFor(String part) {
        StringBuilder sb = new StringBuilder();
        sb.append(part);
        return sb;
    }
}
