/*
 * Receives the final outcome of a session: an error with strategy parameters, or success with or
 * without a cookie.
 */
package at.prilara.authclient;

import java.util.Map;

/** Callback delegate for error/success states */
public interface Delegate {
    void error(Throwable ex, Map<String, String> extraParams);

    void success(String responseData);

    /**
     * AuthClient calls this instead of success when a cookie is present. With this default, such a
     * success has no effect.
     */
    default void successWithCookie(String responseData, String cookies) {}
}
