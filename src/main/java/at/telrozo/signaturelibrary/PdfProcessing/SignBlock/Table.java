package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

import android.content.Context;
import android.graphics.Bitmap;

import at.telrozo.signaturelibrary.ConfigurationConstants;
import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.SignatureProfiles.SignatureProfileConstants;
import at.telrozo.signaturelibrary.Positioning.ISettings;
import at.telrozo.signaturelibrary.Utils.Utils;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The signature block of one profile, read from the settings (sig_obj.&lt;profile&gt;.):
 * table.main.1, .2, ... are its rows, each a list of cells "&lt;key&gt;-&lt;type&gt;" separated
 * by "|", type c the caption of key.&lt;key&gt;, v its value (value.&lt;key&gt;; SIG_SUBJECT is the
 * signatory, SIG_DATE the time of signing) and i the logo; table.main.ColsWidth gives the
 * columns' relative widths (a row's last cell spans the columns left) and table.main.Style.font /
 * .valuefont the fonts of captions and values.
 */
public class Table implements ConfigurationConstants {

    /** One cell: its type (c, v or i) and its text. */
    public static class Cell {
        public String type;
        public String text;

        public Cell(String type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    public List<List<Cell>> rows = new ArrayList<>();
    public float[] columnsWidth;
    public String captionFont;
    public String valueFont;
    /** The logo, when a cell shows it. */
    public Bitmap image;

    /**
     * @throws SignException error.pdf.sign.03 for a profile without rows or with a cell of unknown
     *                       type, error.pdf.sign.23 when the logo can't be read
     */
    public Table(String profileId, ISettings settings, Context context) throws SignException {
        String profile = SIG_OBJ + profileId + ".";
        String main = profile + TABLE + MAIN + ".";
        for (int n = 1; settings.getValue(main + n) != null; n++) {
            List<Cell> row = new ArrayList<>();
            for (String cell : settings.getValue(main + n).split("\\|")) {
                String key = cell.substring(0, Math.max(cell.lastIndexOf('-'), 0)).trim();
                String type = cell.substring(cell.lastIndexOf('-') + 1).trim();
                if (TYPE_CAPTION.equals(type)) {
                    row.add(new Cell(type, settings.getValue(profile + "key." + key)));
                } else if (TYPE_VALUE.equals(type)) {
                    row.add(new Cell(type, value(key, settings.getValue(profile + "value." + key))));
                } else if (TYPE_IMAGE.equals(type)) {
                    row.add(new Cell(type, null));
                    image = image != null ? image : logo(context);
                } else {
                    throw new SignException("error.pdf.sign.03");
                }
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            throw new SignException("error.pdf.sign.03");
        }
        String[] widths = settings.getValue(main + COLS_WITH).trim().split("\\s+");
        columnsWidth = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            columnsWidth[i] = Float.parseFloat(widths[i]);
        }
        captionFont = settings.getValue(main + STYLE + ".font");
        valueFont = settings.getValue(main + STYLE + ".valuefont");
    }

    public String value(String key, String configured) {
        if (SignatureProfileConstants.SIG_SUBJECT.equals(key)) {
            return Utils.signatoryName;
        }
        if (SignatureProfileConstants.SIG_DATE.equals(key)) {
            SimpleDateFormat format = new SimpleDateFormat(SignatureProfileConstants.dateCaption, Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date());
        }
        return configured;
    }

    private static Bitmap logo(Context context) throws SignException {
        try {
            return Utils.getImage(context);
        } catch (IOException e) {
            throw new SignException("error.pdf.sign.23", e);
        }
    }
}
