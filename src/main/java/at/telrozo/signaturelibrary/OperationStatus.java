/*
 * Carries the settings, sign parameters and, once set, the PDFObject through the signing steps;
 * all three are public fields, so callers can also change them directly.
 */
package at.telrozo.signaturelibrary;

import at.telrozo.signaturelibrary.Positioning.ISettings;

/**
 * contains all information needed for the different steps in the signature process
 */
public class OperationStatus {

	
	public ISettings settings;

	/**
	 * Null until setPdfObject is called.
	 */
	public PDFObject pdfObject;

	public SignParameter signParameter;

	

	public OperationStatus(ISettings iSettings, SignParameter signParam) {
		this.settings = iSettings;
		this.signParameter = signParam;
	}

	public PDFObject getPdfObject(){
		return pdfObject;
	}
	
	
	/**
	 * gets the configuration
	 */
	public ISettings getSettings() {
		return settings;
	}

	public SignParameter getSignParamter() {
		return signParameter;
	}

	public void setPdfObject(PDFObject pdfObject) {
		this.pdfObject = pdfObject;
	}

	public void setRequestedSignature(RequestedSignature requestedsig) {

	}

}
