package at.telrozo.signaturelibrary.Positioning;

import com.tom_roush.pdfbox.rendering.PageDrawer;
import com.tom_roush.pdfbox.rendering.PageDrawerParameters;

import java.io.IOException;

/**
 * Page drawer used for positioning renders. For now it draws exactly as PageDrawer does.
 */
public class PositioningPageDrawer extends PageDrawer {

    /**
     * Creates a page drawer with the given rendering parameters.
     *
     * @param parameters defined rendering parameters
     */
    public PositioningPageDrawer(PageDrawerParameters parameters) throws IOException {
        super(parameters);
    }
}
