/*
 * Callback receiving the SL2 signer information response of a request.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;

public interface GetSignerInfoTaskListener {
    void signerInfoReceived(SL2SignerInfoResponse response);
}
