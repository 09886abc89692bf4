/*
 * Same contract-data callback as GetContractDataTaskListener, with a canUpgradeToFull flag added
 * after the validto date.
 */
package at.lanrotia.mobsig.library;

import java.util.Date;

public interface GetContractDataTaskListenerV2 {
    void contractDataReceived(int contractType, String certificate, String firstname, String lastname, boolean phoneNumberStored, Date validto,
                              boolean canUpgradeToFull);
}
