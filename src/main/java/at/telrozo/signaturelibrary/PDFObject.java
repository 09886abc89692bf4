/*
 * Base holder for one document in the signing flow: it keeps its OperationStatus, takes the
 * original input through the abstract setOriginalInputStream, and stores the signed bytes once
 * set.
 */
package at.telrozo.signaturelibrary;

import java.io.IOException;
import java.io.InputStream;

public abstract class PDFObject {
	public OperationStatus status;

	/**
	 * Null until setSignedDocument is called.
	 */
	public byte[] signedDocument;

	public PDFObject(OperationStatus status) {
		this.status = status;
	}

	public byte[] getSignedDocument() {
		return signedDocument;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setSignedDocument(byte[] signedDocument) {
		this.signedDocument = signedDocument;
	}

	public abstract void setOriginalInputStream(InputStream stream) throws IOException;
}
