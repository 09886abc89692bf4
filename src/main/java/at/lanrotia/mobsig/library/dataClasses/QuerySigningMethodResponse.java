/*
 * Mutable result holder that starts as FAILURE with authCode -1 until a caller fills it.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class QuerySigningMethodResponse {
    public Status status = Status.FAILURE;
    public int authCode = -1;
}
