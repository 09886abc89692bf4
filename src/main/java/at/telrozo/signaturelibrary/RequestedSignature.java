/*
 * Copies the signature profile ID from the operation's sign parameters and builds a table position
 * from the position string.
 */
package at.telrozo.signaturelibrary;

import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.SignaturePosition;
import at.telrozo.signaturelibrary.Positioning.TablePos;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

public class RequestedSignature {

	public String signatureProfileId;
	/**
	 * Null unless setSignaturePosition is called; the constructor never sets it.
	 */
	public SignaturePosition signaturePosition;

	public RequestedSignature(OperationStatus status) throws SignException {

		// status and its sign parameters must be non-null.
		signatureProfileId = status.getSignParamter().getSignatureProfileId();

		// the parsed position is not stored
		if(status.getSignParamter().getSignaturePosition() == null){
			// A SignException from either TablePos constructor propagates out of this constructor.
			new TablePos();
		} else {
			new TablePos(status.getSignParamter().getSignaturePosition());
		}

	}

	public String getSignatureProfileID() {
		return signatureProfileId;
	}

	public void setSignaturePosition(SignaturePosition signaturePosition) {
		this.signaturePosition = signaturePosition;
	}
}
