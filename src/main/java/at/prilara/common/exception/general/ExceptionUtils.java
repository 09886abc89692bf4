/*
 * Turns low-level throwables into a small set of categorised exceptions, and serialises a
 * throwable to JSON. wrapException tests its cases in a fixed order, and the first match wins: no
 * enrolled fingerprint, then invalidated or unauthenticated keys, then network failures, then
 * DetailExceptions that are already classified, and finally a catch-all UnexpectedErrorException.
 * Network failures become AirplaneModeException when the ContextAdapter reports airplane mode, and
 * NetworkException otherwise. The build factories of the general exception classes route their
 * cause through wrapException. isKeyUserNotAuthenticated supports the key checks, and toJson
 * stands apart from the rest.
 */
package at.prilara.common.exception.general;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import at.prilara.common.ContextAdapter;
import at.prilara.common.exception.detail.AirplaneModeException;
import at.prilara.common.exception.detail.DetailException;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.NetworkException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.common.exception.internal.HttpStatusException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Objects;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionUtils {

    public static Throwable wrapException(Throwable throwable, ContextAdapter context) {
        // Matches a CryptoException caused by an InvalidAlgorithmParameterException whose message
        // mentions fingerprint in any case. The message tested is the CryptoException's own. For a
        // CryptoException built only from a cause, that message is the cause's toString().
        if (throwable instanceof CryptoException
                && throwable.getCause() != null
                && throwable.getCause() instanceof InvalidAlgorithmParameterException
                && throwable.getMessage() != null
                && throwable.getMessage().toLowerCase().contains("fingerprint")) {
            return new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_ENROLLED);
        } else if (throwable instanceof KeyPermanentlyInvalidatedException) {
            // Passed through unchanged, so its type is kept.
            return throwable;
        } else if ((isKeyUserNotAuthenticated(throwable))
                || (throwable.getCause() != null && isKeyUserNotAuthenticated(throwable.getCause()))
                || (throwable.getCause() != null && throwable.getCause().getCause() != null && isKeyUserNotAuthenticated(
                throwable.getCause().getCause()))) {
            // Reached when a keystore "key user not authenticated" error sits on the throwable,
            // its cause or its cause's cause; deeper levels are not checked. It is reported as a
            // KeyPermanentlyInvalidatedException with the original throwable as cause.
            return new KeyPermanentlyInvalidatedException("Key user not authenticated", throwable);
        } else if (throwable instanceof IOException
                && throwable.getMessage() != null
                && (throwable.getMessage().toLowerCase().contains("connection")
                || (throwable.getMessage().toLowerCase().contains("http://")
                || throwable.getMessage().toLowerCase().contains("https://")))) {
            if (context != null && context.isAirplaneModeActivated()) {
                return new AirplaneModeException(throwable);
            } else {
                return new NetworkException(throwable);
            }
        } else if (throwable instanceof UnknownHostException ||
                throwable instanceof SocketException ||
                throwable instanceof InterruptedIOException ||
                throwable instanceof HttpRetryException ||
                throwable instanceof ProtocolException ||
                throwable instanceof UnknownServiceException ||
                throwable instanceof HttpStatusException ||
                throwable instanceof SSLHandshakeException) {
            // Known network types whose message did not match above get the same outcome.
            // HttpStatusException may land here or in the previous branch, depending on its URL,
            // with the same result either way.
            if (context != null && context.isAirplaneModeActivated()) {
                return new AirplaneModeException(throwable);
            } else {
                return new NetworkException(throwable);
            }
        } else if (throwable instanceof DetailException) {
            // Already classified, so it is returned as is rather than wrapped again.
            return throwable;
        } else {
            // Anything else is wrapped, including an IOException of an unlisted type whose message
            // is null.
            return new UnexpectedErrorException(throwable);
        }
    }

    /**
     * Records the throwable's simple class name and message, plus those of the direct cause only;
     * deeper causes are dropped. org.json's put removes a key whose value is null, so new
     * IOException() yields just {"error":"IOException"}.
     */
    public static JSONObject toJson(Throwable throwable) {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("error", throwable.getClass().getSimpleName())
                    .put("error-message", throwable.getMessage());
            if (throwable.getCause() != null) {
                jsonObject
                        .put("cause", throwable.getCause().getClass().getSimpleName())
                        .put("cause-message", throwable.getCause().getMessage());
            }
            return jsonObject;
        } catch (JSONException t) {
            return new JSONObject();
        }
    }

    /**
     * Compares only the simple class name, in lower case, so a class named KeyStoreException in
     * any package qualifies. The message must also contain the phrase in any case.
     */
    public static boolean isKeyUserNotAuthenticated(Throwable throwable) {
        return Objects.equals(throwable.getClass().getSimpleName().toLowerCase(), "keystoreexception") &&
                throwable.getMessage() != null &&
                throwable.getMessage().toLowerCase().contains("key user not authenticated");
    }

}
