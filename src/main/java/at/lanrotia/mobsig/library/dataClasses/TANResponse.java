/*
 * Collects the result of a TAN request: a status that starts as FATAL, a server response code that
 * starts at -1, and a list of TANData sorted by validTo. Public fields carry a new AES value, a
 * session id, error text, an auth code type and a PinError. setStatusFromServerCode switches the
 * status to OTHER and records the code, which isTockenLocked then inspects.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.TANResponseStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TANResponse implements Serializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TANResponse.class);

    private TANResponseStatus status = TANResponseStatus.FATAL;
    private Integer serverResponseCode = -1;

    private final List<TANData> data = new ArrayList<>();

    public String newAES = null;
    public String sessionId = null;
    public String errorMessage;
    public int authCodeType = TANData.AUTH_CODE_TYPE_TAN;
    public PinError pinError = null;

    /**
     * Copies the given entries into its own list rather than keeping the argument, so later edits
     * to the argument don't reach this object. Passing null leaves the list empty.
     */
    public void setTanData(final List<TANData> data) {
        this.data.clear();
        if(null != data) {
            this.data.addAll(data);
        }
        // newest validTo first
        if(this.data.size() > 1) {
            // Comparing t1 against tanData reverses natural String order, so validTo values sort
            // descending as text. The newest entry comes first only if validTo strings sort as
            // text in time order.
            Collections.sort(this.data, new Comparator<TANData>() {
                @Override
                public int compare(TANData tanData, TANData t1) {
                    return t1.getValidTo().compareTo(tanData.getValidTo());
                }
            });
        }

        for(TANData tanData : this.data) {
            LOGGER.debug(tanData.getValidTo());
        }
    }

    /**
     * Returns the internal list itself, so callers who modify it change this response.
     */
    public List<TANData> getTanData() {
        return data;
    }

    public boolean hasStatusOk() {
        return status == TANResponseStatus.OK;
    }

    public void setStatus(TANResponseStatus status) {
        this.status = status;
    }

    public TANResponseStatus getStatus() {
        return status;
    }

    public Integer getServerResponseCode() { return serverResponseCode; }

    public boolean isStatusOk() {
        return (TANResponseStatus.OK == status);
    }

    public void setStatusFromServerCode(final Integer serverResponseCode) {
        status = TANResponseStatus.OTHER;

        this.serverResponseCode = serverResponseCode;
    }

    /**
     * True only when the status is OTHER and the stored code is 104 or 105. Any other status
     * returns false before the code is read.
     */
    public boolean isTockenLocked() {
        if (TANResponseStatus.OTHER != status) {
            return false;
        }

        if (serverResponseCode.intValue() == 104) {
            return true;
        } else if (serverResponseCode.intValue() == 105) {
            return true;
        }

        return false;
    }
}
