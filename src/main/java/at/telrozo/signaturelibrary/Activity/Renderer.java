package at.telrozo.signaturelibrary.Activity;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import java.io.IOException;

/**
 * Wraps the platform PdfRenderer over the descriptor given at construction.
 */
public class Renderer {

    private final static String TAG = "PDFRender";

    private android.graphics.pdf.PdfRenderer mPDFRenderer;

    /**
     Default constructor
     @param mFileDescriptor   ParcelFileDescriptor
     */
    public Renderer(ParcelFileDescriptor mFileDescriptor) throws SignException {
        try {
            this.mPDFRenderer = new android.graphics.pdf.PdfRenderer(mFileDescriptor);
        } catch (IOException e) {
            // Wraps the IOException so callers deal with a single exception type.
            throw new SignException("cannot render pdf file", e);
        }
    }

    /**
     * Gets PDF page number
     * @return          Integer
     */
    public int getPageNum(){
        return mPDFRenderer.getPageCount();
    }

    /**
     * Gets Bitmap of rendered PDF page
     * @param index     Integer
     * @return          Bitmap
     */
    public Bitmap getPdfpage(int index){
        // index is zero-based, in 0..getPageNum()-1. Only one page may be open at a time, so it is
        // closed before returning. The bitmap size equals the page size in points.
        android.graphics.pdf.PdfRenderer.Page page = mPDFRenderer.openPage(index);
        Bitmap renderedImage = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_4444);
        page.render(renderedImage, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        page.close();
        return renderedImage;
    }

    /**
     * Closes the PDF renderer and the descriptor it owns
     */
    public void close(){
        mPDFRenderer.close();
    }
}
