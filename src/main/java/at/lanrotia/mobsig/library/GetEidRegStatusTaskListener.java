/*
 * Callback that receives an eID registration status code and its validUntil date.
 */
package at.lanrotia.mobsig.library;

import java.util.Date;

public interface GetEidRegStatusTaskListener {
    void eidRegStatusReceived(int eidStatus, Date validUntil);
}
