package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.ServerResponseStatus;

/**
 * A reply of the signature server as LanroTiaClient hands it on: either a transport failure or the
 * received message (for signed replies the verified inner XML and its code).
 */
public class ServerResponse {
    private final ServerResponseStatus status;
    private String response = null;
    private Integer code = null;
    private int httpStatus = 0;

    public ServerResponse(ServerResponseStatus status) {
        this.status = status;
    }

    public ServerResponse(String response, Integer code, int httpStatus) {
        this(response, httpStatus);
        this.code = code;
    }

    public ServerResponse(String response, int httpStatus) {
        this.status = ServerResponseStatus.OK;
        this.response = response;
        this.httpStatus = httpStatus;
    }

    /**
     * A reply was received with HTTP 200; its inner code may still be an error code.
     */
    public boolean isOk() {
        return status == ServerResponseStatus.OK && httpStatus == 200;
    }

    public boolean hasInvalidSignature() {
        return status == ServerResponseStatus.INVALID_SIGNATURE;
    }

    public boolean hasNetworkError() {
        return status == ServerResponseStatus.NETWORK_ERROR;
    }

    public boolean isErrorWithMsg() {
        return code != null && code == 107;
    }

    public String getResponse() {
        return response;
    }
}
