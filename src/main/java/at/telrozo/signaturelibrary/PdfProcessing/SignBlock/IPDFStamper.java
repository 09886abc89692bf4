/*
 * Declares how a stamper turns a PDF object and a Table into a visual PDF object, failing with
 * SignException.
 */
package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

import at.telrozo.signaturelibrary.IPDFVisualObject;
import at.telrozo.signaturelibrary.PDFObject;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

public interface IPDFStamper {

    //--- PDF Objects -----------------------------------------------------------------
    IPDFVisualObject createVisualPDFObject(PDFObject pdfObject, Table table) throws SignException;

}
