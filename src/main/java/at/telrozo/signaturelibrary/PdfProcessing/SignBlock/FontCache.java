/*
 * Holds PDFBox fonts by name. The static map gives the standard Type 1 fonts keys of the form
 * "FAMILY:STYLE". Each instance starts with its own copy of those defaults and can add more, such
 * as fonts loaded from files.
 */
package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.util.HashMap;
import java.util.Map;

public class FontCache {

    public static Map<String, PDFont> defaultFonts;

    static {
        defaultFonts = new HashMap<>();
        defaultFonts.put("HELVETICA:NORMAL", PDType1Font.HELVETICA);
        defaultFonts.put("HELVETICA:BOLD", PDType1Font.HELVETICA_BOLD);
        defaultFonts.put("COURIER:NORMAL", PDType1Font.COURIER);
        defaultFonts.put("COURIER:BOLD", PDType1Font.COURIER_BOLD);
        defaultFonts.put("TIMES_ROMAN:NORMAL", PDType1Font.TIMES_ROMAN);
        defaultFonts.put("TIMES_ROMAN:BOLD", PDType1Font.TIMES_BOLD);
        defaultFonts.put("TIMES_ROMAN:ITALIC", PDType1Font.TIMES_ITALIC);
    }

    public Map<String, PDFont> fonts;

    public FontCache() {
        // A copy, so fonts added to one cache never reach the static defaults or other caches.
        this.fonts = new HashMap<>(defaultFonts);
    }

    public void addFont(String name, PDFont font) {
        this.fonts.put(name, font);
    }

    public boolean contains(String name) {
        return this.fonts.containsKey(name);
    }

    public PDFont getFont(String name) {
        return this.fonts.get(name);
    }

}
