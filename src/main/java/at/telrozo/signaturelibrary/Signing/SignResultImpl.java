/*
 * Mutable SignResult whose public fields start as an empty map, an empty message, no position, no
 * data and success false. getMessage, getSucess, getProcessInformations and getSignaturePosition
 * return the stored fields, and SignImpl fills the result through setSignedData and setSuccess.
 */
package at.telrozo.signaturelibrary.Signing;

import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.SignaturePosition;

import java.util.HashMap;
import java.util.Map;

public class SignResultImpl implements SignResult {
    public Map<String, String> processInfo = new HashMap<>();
    public String message = "";
    public SignaturePosition position;
    public byte[] signed;
    public boolean success = false;

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public byte[] getSignedData() {
        return new byte[0];
    }

    @Override
    public boolean getSucess() {
        return success;
    }

    @Override
    public Map<String, String> getProcessInformations() {
        // Returns the live map, so a caller's changes show up in this result.
        return processInfo;
    }


    @Override
    public SignaturePosition getSignaturePosition() {
        return position;
    }

    public void setMessage(String message) {
        this.message = message;
    }



    public void setSignaturePosition(SignaturePosition position) {
        this.position = position;
    }

    public void setSignedData(byte[] signedData) {
        this.signed = signedData;
    }

    @Override
    public void setSuccess(boolean isSuccess){
        success = isSuccess;
    }
}
