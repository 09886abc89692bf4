/*
 * The connector is always an ISignatureConnectorSLWrapper created in the constructor. All fields
 * are public and may be replaced later; sign reads their current values on each call. The filter
 * and sub-filter name a detached CAdES signature in the PDF signature dictionary.
 */
package at.telrozo.signaturelibrary;

import android.content.Context;

import at.prilara.vda.VdaCompPlugin;
import at.telrozo.signaturelibrary.Activity.SignatureApi;
import at.telrozo.signaturelibrary.Signing.ISignatureConnectorSLWrapper;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

/**
 * Passes signing on to an ISignatureConnectorSLWrapper, along with the context, plugin, callback
 * and VDA environment given at construction.
 */
public class PAdESSigner implements IPlainSigner {


	public String vdaEnvironment;
	public Context context;
	public ISignatureConnector signatureConnector;
	public SignatureApi.Callback<SignatureApi.SignatureStatus> callback;
    public VdaCompPlugin vdaPlugin;

	public PAdESSigner(Context context, VdaCompPlugin vdaPlugin, SignatureApi.Callback<SignatureApi.SignatureStatus> callback, String vdaEnvironment) {
		signatureConnector = new ISignatureConnectorSLWrapper();
		this.context = context;
		this.vdaPlugin=vdaPlugin;
		this.callback = callback;
		this.vdaEnvironment = vdaEnvironment;
	}

	@Override
	public byte[] sign(byte[] preparedDocument, int[] byteRange, SignParameter signParam, RequestedSignature requestedSignature) throws SignException, InterruptedException {
			// Returns the connector's byte array as is; SignException and InterruptedException
			// pass through unchanged.
			return signatureConnector.sign(preparedDocument, byteRange, signParam, requestedSignature, context, vdaPlugin, callback, vdaEnvironment);
	}

	@Override
	public String getPDFFilter() {
		// These two names are written into the PDF signature dictionary, telling readers how to
		// verify the embedded signature.
		return "Adobe.PPKLite";
	}

	@Override
	public String getPDFSubFilter() {
		return "ETSI.CAdES.detached";
	}
}
