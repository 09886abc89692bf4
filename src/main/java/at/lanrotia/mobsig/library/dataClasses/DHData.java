package at.lanrotia.mobsig.library.dataClasses;

import org.spongycastle.crypto.params.KeyParameter;

/**
 * Result of the registration key agreement: the derived key and the own public value.
 */
public class DHData {
    private final KeyParameter sharedKey;
    private final String pubKeyB;

    public DHData(KeyParameter sharedKey, String pubKeyB) {
        this.sharedKey = sharedKey;
        this.pubKeyB = pubKeyB;
    }

    public KeyParameter getSharedKey() {
        return sharedKey;
    }

    public String getPubKeyB() {
        return pubKeyB;
    }
}
