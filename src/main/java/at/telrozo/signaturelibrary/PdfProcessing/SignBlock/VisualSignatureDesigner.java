/*
 * Collects the geometry for drawing a visible signature: page size and rotation read from the PDF,
 * the placement coordinates, a form rectangle, an affine transform and the field name. The
 * constructor reads the page dimensions at once, so the document and the page number must be valid
 * at construction time. Coordinates are set afterwards through the chaining setters. Width and
 * height come from the main table of the supplied properties rather than from the rectangle.
 */
package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

public class VisualSignatureDesigner
{
    public float pageHeight;
    public float pageWidth;
    public int pageRotation;

    public float xAxis;
    public float yAxis;

    //The name of the signatureField where the signature will be placed.
    public String signatureFieldName = "sig";

    /**
     * an array of four float parameters describing the initial form rectangle
     */
    public float[] formaterRectangleParams = {0.0f, 0.0f, 100f, 50f};

    /**
     * Six values of an identity transform: unit scale, no shear and no translation.
     */
    public float[] affineTransformParams = new float[]{1f, 0f, 0f,
            1f, 0f, 0f};

    public VisualSignatureProperties properties;

    public VisualSignatureDesigner(PDDocument pdf, int signaturePage, VisualSignatureProperties properties, boolean debugOn) {
        this.properties = properties;
        //adjust pageheight after rotation
        setPageSize(pdf, signaturePage, debugOn);
    }

    /**
     * Page numbers are one-based, so page 1 reads index 0 of the page tree. For rotated pages,
     * width and height are swapped so they describe the page as it is displayed.
     */
    public final void setPageSize(PDDocument pdf, int signaturePage, boolean debugOn )
    {
        int pageNum = signaturePage;
        if(pageNum < 1)
        {
            throw new IllegalArgumentException(
                    "First page of pdf is 1, not " + pageNum);
        }
        PDPageTree pages = pdf.getDocumentCatalog().getPages();
        PDRectangle mediaBox;
        PDPage pdfPage;

        // In debug mode the signaturePage argument is ignored once it has passed the range check.
        if( debugOn )
        {
            // debug mode always uses the last page
            pdfPage = pages.get(pages.getCount()-1);
            mediaBox = pdfPage.getMediaBox();
            // Reducing modulo 360 lets a rotation of 450 match the 90 case below.
            pageRotation = pdfPage.getRotation() % 360;
            // Example: a 595 by 842 media box rotated by 90 gives pageHeight 595 and pageWidth
            // 842.
            if(  pageRotation== 90 ||  pageRotation==  270 )
            { // landscape
                pageHeight= mediaBox.getWidth();
                pageWidth = mediaBox.getHeight();
            }
            else
            { // portrait
                pageHeight = mediaBox.getHeight();
                pageWidth = mediaBox.getWidth();
            }
        }
        else
        {
            pdfPage = pages.get(pageNum-1);
            mediaBox = pdfPage.getMediaBox();
            pageRotation = pdfPage.getRotation() % 360;
            if(  pageRotation== 90 ||  pageRotation==  270 )
            { // landscape
                pageHeight= mediaBox.getWidth();
                pageWidth = mediaBox.getHeight();
            }
            else
            { // portrait
                pageHeight = mediaBox.getHeight();
                pageWidth = mediaBox.getWidth();
            }
        }
        pageWidth += 0;
    }

    /**
     * Sets both coordinates through xAxis and yAxis and returns this, so calls can be chained.
     */
    public VisualSignatureDesigner coordinates(float x, float y)
    {
        xAxis(x);
        yAxis(y);
        return this;
    }

    public VisualSignatureDesigner formaterRectangleParams(float[] formaterRectangleParams)
    {
        // Stores the caller's array itself, so later changes to that array show through the
        // getter.
        this.formaterRectangleParams = formaterRectangleParams;
        return this;
    }

    public float[] getAffineTransformParams()
    {
        return affineTransformParams;
    }


    public float[] getFormaterRectangleParams()
    {
        return formaterRectangleParams;
    }

    /**
     * Taken from the main table of the properties, so it throws if the properties or their main
     * table are null.
     */
    public float getHeight()
    {
        return properties.getMainTable().getHeight();
    }

    public float getPageHeight()
    {
        return pageHeight;
    }

    public int getPageRotation()
    {
        return pageRotation;
    }

    public float getPageWidth()
    {
        return pageWidth;
    }

    public VisualSignatureProperties getProperties()
    {
        return properties;
    }

    /**
     * This rotation comes from the properties, not from the page rotation computed in setPageSize.
     */
    public float getRotation()
    {
        return properties.getRotation();
    }

    public String getSignatureFieldName()
    {
        return signatureFieldName;
    }

    public float getWidth()
    {
        return properties.getMainTable().getWidth();
    }

    public float getxAxis()
    {
        return xAxis;
    }

    public float getyAxis()
    {
        return yAxis;
    }

    public VisualSignatureDesigner xAxis(float pdfx)
    {
        xAxis = pdfx;
        return this;
    }

    public VisualSignatureDesigner yAxis(float pdfy)
    {
        yAxis = pdfy;
        return this;
    }
}
