/*
 * Keeps each signing parameter in a public field with plain getters and setters; only the result
 * stream is passed to the constructor. All other fields stay null until set, except visibility,
 * which starts as true. getISigner reads no field and builds a new PADESPDFBOXSigner on every
 * call.
 */
package at.telrozo.signaturelibrary;

import android.net.Uri;

import at.telrozo.signaturelibrary.Positioning.ISettings;
import at.telrozo.signaturelibrary.Signing.PADESPDFBOXSigner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class SignParameterImpl implements SignParameter {

	public OutputStream signatureResult;
	public String signatureProfileId = null;
	public String signaturePosition = null;
	public ISettings settings;
	public Uri uri;

	public File file = null;

	public IPlainSigner plainSigner = null;

	public InputStream originalDoc = null;

	//is sign visible
	public Boolean visibility = true;


	/**
	 * The stream is held as given; this class never writes to or closes it.
	 */
	public SignParameterImpl(OutputStream signatureResult) {
		this.signatureResult = signatureResult;
		
	}

	public OutputStream getSignatureResult() {
		return signatureResult;
	}

	public String getSignatureProfileId() {
		return signatureProfileId;
	}

	public void setSignatureProfileId(String signatureProfileId) {
		this.signatureProfileId = signatureProfileId;
	}


	public String getSignaturePosition() {
		return signaturePosition;
	}


	public void setSignaturePosition(String signaturePosition) {
		this.signaturePosition = signaturePosition;
	}


	public ISettings getSettings(){
		return settings;
	}


	public void setSettings(ISettings settings) {
		this.settings = settings;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public void setUri(Uri uri) {
		this.uri=uri;
	}


	@Override
	public ISigner getISigner() {
		// A new instance per call, so two calls never return the same object.
		return new PADESPDFBOXSigner();
	}

	@Override
	public IPlainSigner getPlainSigner() {
		return plainSigner;
	}

	@Override
	public void setPlainSigner(IPlainSigner signer) {
		this.plainSigner = signer;
	}

	@Override
	public void setOriginalDoc(InputStream originalDoc) {
		this.originalDoc = originalDoc;
	}

	@Override
	public InputStream getOriginalDoc() {
		return this.originalDoc;
	}

	@Override
	public void setVisibility(Boolean visibility) {
		// Accepts null because the field is a boxed Boolean; getVisibility then returns null
		// instead of the default true.
		this.visibility = visibility;
	}

	@Override
	public Boolean getVisibility() {
		return visibility;
	}


}
