package at.lanrotia.mobsig.library.constants;

/**
 * Outcome of a server call as the tasks and screens see it.
 */
public enum Status {
    OK,
    FAILURE,
    NETWORK_ERROR,
    ERROR_WITH_USER_MESSAGE,
    PIN_REQUIRED
}
