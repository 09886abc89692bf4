package at.lanrotia.mobsig.library.constants;

/**
 * Transport-level state of a server reply: OK for a reply that was received (and, for signed
 * replies, verified), whatever its inner code.
 */
public enum ServerResponseStatus {
    OK,
    INVALID_SIGNATURE,
    NETWORK_ERROR
}
