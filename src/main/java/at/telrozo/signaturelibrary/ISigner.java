/*
 * Contract for a PDF signer: it builds a PDFObject from an OperationStatus, wraps an IPlainSigner
 * into a PDFBox signature interface, and signs the PDF with that interface and an Android context.
 */
package at.telrozo.signaturelibrary;

import android.content.Context;

import at.telrozo.signaturelibrary.Signing.PDFASPDFBOXSignatureInterface;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

public interface ISigner {

	public void signPDF(PDFObject pdf, RequestedSignature requestedSignature,
						SignatureInterface signatureInterface, Context context) throws SignException;

	public PDFASPDFBOXSignatureInterface buildSignaturInterface(IPlainSigner plainSigner,
													 SignParameter signParam, RequestedSignature requestedSignature);

	public PDFObject buildPDFObject(OperationStatus opStatus);

}
