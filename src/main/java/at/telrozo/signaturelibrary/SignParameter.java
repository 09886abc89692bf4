/*
 * Describes the inputs and outputs of one signing run: where the result is written, the profile ID
 * and position string, the settings, the source document as file, URI or stream, the signers, and
 * whether the signature is visible. Every getter has a setter except getSignatureResult and
 * getISigner.
 */
package at.telrozo.signaturelibrary;

import android.net.Uri;

import at.telrozo.signaturelibrary.Positioning.ISettings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface SignParameter {

	public OutputStream getSignatureResult();

	public String getSignatureProfileId();

	public void setSignatureProfileId(String signatureProfileId);

	public String getSignaturePosition();

	public void setSignaturePosition(String signaturePosition);

	public ISettings getSettings();


	/**
	 * Sets the <code>ISettings</code> to configure the signature-process.
	 *
	 * @param settings the <code>ISettings</code> to use
	 */
	public void setSettings(ISettings settings);


	public void setFile(File file);
	public File getFile();

	public void	setUri(Uri uri);
	public Uri getUri();

	public ISigner getISigner();

	public IPlainSigner getPlainSigner();

	public void setPlainSigner(IPlainSigner signer);


	public void setOriginalDoc(InputStream originalDoc);

	public InputStream getOriginalDoc();

	public void setVisibility(Boolean simple);

	public Boolean getVisibility();


}
