package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

import at.telrozo.signaturelibrary.IPDFVisualObject;
import at.telrozo.signaturelibrary.PDFBOXObject;
import at.telrozo.signaturelibrary.PDFObject;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import java.io.IOException;

/**
 * PDFBox stamper. Used to create PDFBox signature blocks into Pdf Files.
 *
 */
public class PDFBoxStamper implements IPDFStamper {

  /**
   * Instance PDFBox Visual Object
   * @param pdfObjects {@link PDFObject}
   * @param block     {@link Table}
   * @return   {@link IPDFVisualObject}
   * @throws SignException if an error occurs
   */
  @Override
  public IPDFVisualObject createVisualPDFObject(PDFObject pdfObjects, Table block) throws SignException{
    try {
      // The cast expects a PDFBOXObject. Any other type throws ClassCastException, which is not
      // wrapped below.
      return new PDFBoxVisualObject(block, pdfObjects.getStatus().getSettings(), (PDFBOXObject) pdfObjects);
    } catch (SignException | IOException e) {
      // IO and signing errors are rethrown under one error code with the cause kept.
      throw new SignException("error.pdf.sign.02", e);
    }
  }

}
