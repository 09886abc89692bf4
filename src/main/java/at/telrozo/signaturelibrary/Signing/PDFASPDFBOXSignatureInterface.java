package at.telrozo.signaturelibrary.Signing;

import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

/**
 * The PDFBox signing callback together with the Filter and SubFilter it signs for, and the
 * signature dictionary that it signs.
 */
public interface PDFASPDFBOXSignatureInterface extends SignatureInterface, SignSignatureInterface {

    void setPDSignature(PDSignature signature);
}
