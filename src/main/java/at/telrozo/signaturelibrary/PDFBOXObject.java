/*
 * PDFObject backed by a PDFBox PDDocument loaded from the original input stream, with a font cache
 * for the signature block.
 */
package at.telrozo.signaturelibrary;

import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.FontCache;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.IOException;
import java.io.InputStream;

public class PDFBOXObject extends PDFObject {

	public PDDocument document;

	public FontCache sigBlockFontCache = new FontCache();


	public PDFBOXObject(OperationStatus opStatus) {
		super(opStatus);
	}

	public PDDocument getDocument() {
		return document;
	}

	public FontCache getSigBlockFontCache() {
		return sigBlockFontCache;
	}

	@Override
	public void setOriginalInputStream(InputStream originalDoc) throws IOException {
		// Loading is serialized across all instances by locking on PDDocument.class; document
		// stays null until this runs, and an IOException leaves it unchanged.
		synchronized(PDDocument.class){
			document = PDDocument.load(originalDoc);
		}
	}


}
