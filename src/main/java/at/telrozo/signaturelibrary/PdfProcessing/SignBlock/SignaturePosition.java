package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

/**
 * Where a signature block was placed: its box in PDF points and its page (from 1).
 */
public interface SignaturePosition {

	float getX();

	float getY();

	float getWidth();

	float getHeight();

	int getPage();
}
