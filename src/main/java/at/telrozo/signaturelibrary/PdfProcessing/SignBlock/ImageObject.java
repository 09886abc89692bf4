package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * PDF-Box image object.
 *
 */
public class ImageObject {

    //--- PDFBOX Object -------------------------------------------------------------------
    public PDImageXObject image;
    
    //--- Image details -------------------------------------------------------------------
    public float width;
    public float height;

    /**
     * Creates a new image object for PDFBox
     * @param image    {@link PDImageXObject}
     * @param width     Float
     * @param height    Float
     */
    public ImageObject(final PDImageXObject image,
                       final float          width,
                       final float          height) {
        // width and height are stored as given, independent of the image's own pixel size.
        this.image = image;
        this.width = width;
        this.height = height;
  }

  //--- Getter / Setter -----------------------------------------------------------------
  public float getHeight() {
      return height;
  }

  public PDImageXObject getImage() {
      return image;
  }

  public float getWidth() {
     return width;
  }
  /**
   * Changes only the stored dimensions; the image itself is not rescaled.
   */
  public void setHeight(float height) {
      this.height = height;
  }

  public void setWidth(float width) {
      this.width = width;
  }
}
