/*
 * Contract-data callback with the same parameters as GetContractDataTaskListenerV3 plus a final
 * canSendPushNotification flag, so an implementer gets everything in one call.
 */
package at.lanrotia.mobsig.library;

import java.util.Date;

public interface GetContractDataTaskListenerV4 {
    void contractDataReceived(int errorCode, int contractType, String certificate, String firstname, String lastname, boolean phoneNumberStored,
                              Date validto, boolean canUpgradeToFull, String subjectSerialNumber, String contractId,
                              String contractIdHex, boolean canSendPushNotification);
}
