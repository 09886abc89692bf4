package at.lanrotia.mobsig.library.constants;

/**
 * Outcome of a TAN list request.
 */
public enum TANResponseStatus {
    OK,
    FATAL,
    NETWORK_ERROR,
    KEY_DELETED,
    OTHER,
    USER_MESSAGE
}
