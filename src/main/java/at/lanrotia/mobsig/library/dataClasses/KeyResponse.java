package at.lanrotia.mobsig.library.dataClasses;

/**
 * A reply that carries the next session key.
 */
public class KeyResponse {

    public enum ResponseStatus {
        OK,
        ERROR,
        ERROR_CODE_106,
        NETWORK_ERROR
    }

    protected String newAES = null;
    public ResponseStatus status = ResponseStatus.OK;

    public String getNewAES() {
        return newAES;
    }
}
