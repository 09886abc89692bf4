/*
 * Renderer that draws every page through a PositioningPageDrawer, a PageDrawer subclass whose
 * constructor only passes the parameters on. Overriding createPageDrawer is the hook that makes
 * this substitution for each page.
 */
package at.telrozo.signaturelibrary.Positioning;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.rendering.PageDrawer;
import com.tom_roush.pdfbox.rendering.PageDrawerParameters;

import java.io.IOException;

public class PositioningRenderer extends PDFRenderer {

    /**
     * Creates a new PDFRenderer.
     *
     * @param document the document to render
     */
    public PositioningRenderer(PDDocument document) {
        super(document);
    }

    @Override
    public PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        return new PositioningPageDrawer(parameters);
    }
}
