package at.telrozo.signaturelibrary;

import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

/**
 * allows to retrieve the signature in the desired format,
 * described by the PDF filter and sub filter.
 */
public interface IPlainSigner {

	/**
	 * byteRange marks the spans of preparedDocument to be signed and leaves out the gap reserved
	 * for the signature value.
	 */
	public byte[] sign(byte[] preparedDocument, int[] byteRange, SignParameter signParam, RequestedSignature requestedSignature) throws SignException, InterruptedException;

	public String getPDFFilter();

	public String getPDFSubFilter();
}
