/*
 * Callback receiving the basic server reply to a contract acceptance.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;

public interface AcceptContractTaskListener {
    void contractAccepted(BasicResponse response);
}
