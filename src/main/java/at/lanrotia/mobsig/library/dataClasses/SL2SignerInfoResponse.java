/*
 * SL2Response carrying SignatorData, which is null until setSignatorData is called. The class is
 * built through the base no-argument constructor, so it starts unsuccessful with status FAILURE.
 */
package at.lanrotia.mobsig.library.dataClasses;

/**
 * Signer info of the activated account.
 */
public class SL2SignerInfoResponse extends SL2Response {
    private SignatorData signatorData = null;

    public SignatorData getSignatorData() {
        return signatorData;
    }

    public void setSignatorData(SignatorData signatorData) {
        this.signatorData = signatorData;
    }
}
