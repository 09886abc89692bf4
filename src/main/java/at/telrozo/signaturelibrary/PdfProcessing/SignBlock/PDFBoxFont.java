/*
 * Turns a comma-separated font descriptor into a PDFBox font and a size. Standard fonts come from
 * the PDFBOXObject's font cache. "TTF:" fonts are loaded from the working directory's fonts folder
 * into that object's document and are then cached.
 */
package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

import at.telrozo.signaturelibrary.PDFBOXObject;
import at.telrozo.signaturelibrary.Positioning.ISettings;

import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PDFBoxFont {

  public static Map<String, PDFont> fontMap;
  public static PDFont defaultFont;

  static {
    defaultFont = PDType1Font.HELVETICA;
    fontMap = new HashMap<>();
    fontMap.put("HELVETICA:NORMAL", PDType1Font.HELVETICA);
    fontMap.put("HELVETICA:BOLD", PDType1Font.HELVETICA_BOLD);
    fontMap.put("COURIER:NORMAL", PDType1Font.COURIER);
    fontMap.put("COURIER:BOLD", PDType1Font.COURIER_BOLD);
    fontMap.put("TIMES_ROMAN:NORMAL", PDType1Font.TIMES_ROMAN);
    fontMap.put("TIMES_ROMAN:BOLD", PDType1Font.TIMES_BOLD);
    fontMap.put("TIMES_ROMAN:ITALIC", PDType1Font.TIMES_ITALIC);
  }

  public ISettings settings;

  public PDFont font;
  public float fontSize;

  public PDFBoxFont(String descriptor, ISettings settings, PDFBOXObject pdfboxObject) throws IOException {
    this.settings = settings;

    this.parseDescriptor(descriptor, pdfboxObject);
  }

  public final void parseDescriptor(String descriptor, PDFBOXObject pdfboxObject) throws IOException {
    String[] descriptorTokens = descriptor.split(",");
    // For example, "HELVETICA,8,BOLD" gives HELVETICA_BOLD at size 8. Tokens are not trimmed, so
    // "HELVETICA,8, BOLD" looks up "HELVETICA: BOLD" and throws an IOException. A size that is not
    // a number throws NumberFormatException after the font is resolved.
    if (descriptorTokens.length == 3) {
      this.font = resolveFont(descriptorTokens[0], descriptorTokens[2], pdfboxObject);
      this.fontSize = Float.parseFloat(descriptorTokens[1]);
    } else if (descriptorTokens.length == 2 && descriptorTokens[0].startsWith("TTF:")) {
      this.font = resolveFont(descriptorTokens[0], null, pdfboxObject);
      this.fontSize = Float.parseFloat(descriptorTokens[1]);
    } else {
      // Any other form, including a single token, gives Helvetica at size 5.
      this.font = defaultFont;
      this.fontSize = 5f;
    }
  }

  public final PDFont resolveFont(String fontName, String attrs, PDFBOXObject pdfboxObject) throws IOException {
    PDFont localFont;

    FontCache fontCache = pdfboxObject.getSigBlockFontCache();
    if (fontName.startsWith("TTF:")) {
      String ttfFileName = fontName.replaceFirst("TTF:", "");
      // With working directory "/w", "TTF:a.ttf" gives "/w/fonts/a.ttf". The full path is the
      // cache key, so each file is loaded once per cache.
      String fileName = this.settings.getWorkingDirectory() + File.separator + "fonts" + File.separator + ttfFileName;

      if (fontCache.contains(fileName)) {
        localFont = fontCache.getFont(fileName);
      } else {
        localFont = PDType0Font.load(pdfboxObject.getDocument(), new FileInputStream(fileName));
        fontCache.addFont(fileName, localFont);
      }
    } else {
      // With no style, "COURIER" is looked up as "COURIER:NORMAL". An unknown key throws an
      // IOException instead of falling back to a default.
      if (attrs == null) {
        attrs = "NORMAL";
      }
      localFont = fontCache.getFont(fontName + ":" + attrs);
      if (localFont == null) {
        throw new IOException("Invalid font descriptor");
      }
    }

    return localFont;
  }

  public PDFont getFont() {
    return font;
  }

  public float getFontSize() {
    return fontSize;
  }
}
