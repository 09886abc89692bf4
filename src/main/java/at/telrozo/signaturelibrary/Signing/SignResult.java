/*
 * Read-side contract for a signing outcome: message, signed bytes, success flag, process
 * information and signature position, plus a setter for the success flag.
 */
package at.telrozo.signaturelibrary.Signing;

import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.SignaturePosition;

import java.util.Map;

public interface SignResult  {
    public String getMessage();
    public byte[] getSignedData();

    public boolean getSucess();

    public void setSuccess(boolean success);

    public Map<String, String> getProcessInformations();

    public SignaturePosition getSignaturePosition();

}
