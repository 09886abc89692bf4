/*
 * Turns a Table into a drawable signature block. The constructor resolves the caption and value
 * fonts and embeds the logo losslessly in the target document. fixWidth fills columnWidths,
 * rowHeights, lines and height from the width, and draw reads them, so draw must follow fixWidth.
 * Rerun fixWidth after each setWidth.
 */
package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

import at.telrozo.signaturelibrary.ConfigurationConstants;
import at.telrozo.signaturelibrary.IPDFVisualObject;
import at.telrozo.signaturelibrary.PDFBOXObject;
import at.telrozo.signaturelibrary.Positioning.ISettings;
import at.telrozo.signaturelibrary.Utils.Utils;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Table} laid out with PDFBox fonts: setWidth, then fixWidth wraps the texts into the
 * columns and gives the height; draw paints the block, its lower left corner at the origin.
 */
public class PDFBoxVisualObject implements IPDFVisualObject {

    /** Space between a cell's border and its content, in points. */
    public static final float PADDING = 2f;
    /**
     * Line spacing as a multiple of the font size: a 10pt font advances 12pt per line.
     */
    public static final float LEADING = 1.2f;

    public Table table;
    public ISettings settings;
    public PDFBoxFont captionFont;
    public PDFBoxFont valueFont;
    public ImageObject image;

    public float width;
    public float height;
    public float[] columnWidths;
    public float[] rowHeights;
    /** Per row and cell, the wrapped lines of a text cell (null for the image). */
    public List<List<List<String>>> lines;

    public PDFBoxVisualObject(Table table, ISettings settings, PDFBOXObject pdfObject) throws IOException, SignException {
        this.table = table;
        this.settings = settings;
        captionFont = new PDFBoxFont(table.captionFont, settings, pdfObject);
        valueFont = new PDFBoxFont(table.valueFont, settings, pdfObject);
        if (table.image != null) {
            // The image is created in pdfObject's document, so this block can only be drawn into
            // that document.
            image = new ImageObject(LosslessFactory.createFromImage(pdfObject.getDocument(), table.image),
                    table.image.getWidth(), table.image.getHeight());
        }
    }

    @Override
    public void setWidth(float width) {
        this.width = width;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    /**
     * @throws SignException error.pdf.sign.25 when no width was set or a text can't be measured
     */
    @Override
    public void fixWidth() throws SignException {
        // A width that was never set stays 0, so it is rejected here as well.
        if (width <= 0) {
            throw new SignException("error.pdf.sign.25");
        }
        // Relative widths are scaled to the block width: columnsWidth {1, 3} with width 200 gives
        // total 4 and columns of 50 and 150.
        float total = 0;
        for (float w : table.columnsWidth) total += w;
        columnWidths = new float[table.columnsWidth.length];
        for (int i = 0; i < columnWidths.length; i++) {
            columnWidths[i] = width * table.columnsWidth[i] / total;
        }
        // Fresh arrays on each call, so a rerun after a new width leaves no stale rows.
        rowHeights = new float[table.rows.size()];
        lines = new ArrayList<>();
        height = 0;
        try {
            for (int r = 0; r < table.rows.size(); r++) {
                List<Table.Cell> row = table.rows.get(r);
                List<List<String>> rowLines = new ArrayList<>();
                for (int c = 0; c < row.size(); c++) {
                    // Both sides' padding is taken off; a row's last cell may span several
                    // columns.
                    float inner = cellWidth(row, c) - 2 * PADDING;
                    Table.Cell cell = row.get(c);
                    float cellHeight;
                    if (ConfigurationConstants.TYPE_IMAGE.equals(cell.type)) {
                        rowLines.add(null);
                        // Keeps the logo's aspect ratio: inner width 46 with a 100x50 image gives
                        // height 23; without a loaded image the cell adds only its padding.
                        cellHeight = image == null ? 0 : inner * image.getHeight() / image.getWidth();
                    } else {
                        PDFBoxFont font = font(cell);
                        // A null text wraps to one empty line, so the cell still takes one line of
                        // height.
                        List<String> wrapped = wrap(cell.text == null ? "" : cell.text, font, inner);
                        rowLines.add(wrapped);
                        // For example 3 lines at 8pt give 3 * 8 * 1.2 = 28.8.
                        cellHeight = wrapped.size() * font.getFontSize() * LEADING;
                    }
                    // A row is as tall as its tallest cell plus 4pt of padding.
                    rowHeights[r] = Math.max(rowHeights[r], cellHeight + 2 * PADDING);
                }
                lines.add(rowLines);
                height += rowHeights[r];
            }
        } catch (IOException e) {
            throw new SignException("error.pdf.sign.25", e);
        }
    }

    /** Paints the border, the texts and the logo of the laid-out block. */
    public void draw(PDPageContentStream stream) throws IOException {
        // Draws relative to the stream's current origin; the caller places and rotates the block.
        stream.setLineWidth(0.5f);
        stream.addRect(0, 0, width, height);
        stream.stroke();
        // top moves down row by row, since PDF y grows upwards.
        float top = height;
        for (int r = 0; r < table.rows.size(); r++) {
            List<Table.Cell> row = table.rows.get(r);
            float x = 0;
            for (int c = 0; c < row.size(); c++) {
                float cellWidth = cellWidth(row, c);
                List<String> text = lines.get(r).get(c);
                // A null entry marks an image cell; without a loaded image it stays empty.
                if (text == null && image != null) {
                    float w = cellWidth - 2 * PADDING;
                    float h = w * image.getHeight() / image.getWidth();
                    stream.drawImage(image.getImage(), x + PADDING, top - PADDING - h, w, h);
                } else if (text != null) {
                    PDFBoxFont font = font(row.get(c));
                    // The first baseline sits one font size below the padded top.
                    float y = top - PADDING - font.getFontSize();
                    for (String line : text) {
                        stream.beginText();
                        stream.setFont(font.getFont(), font.getFontSize());
                        stream.newLineAtOffset(x + PADDING, y);
                        stream.showText(line);
                        stream.endText();
                        y -= font.getFontSize() * LEADING;
                    }
                }
                x += cellWidth;
            }
            top -= rowHeights[r];
            // Separators only between rows; the outer rectangle already closes the bottom.
            if (r < table.rows.size() - 1) {
                stream.moveTo(0, top);
                stream.lineTo(width, top);
                stream.stroke();
            }
        }
    }

    /** The width of a row's cell; the row's last cell spans the columns left. */
    private float cellWidth(List<Table.Cell> row, int c) {
        float w = 0;
        // Example: with 3 columns and a row of 2 cells, cell 1 sums columns 1 and 2. Cells beyond
        // the column count get width 0.
        int last = c == row.size() - 1 ? columnWidths.length - 1 : c;
        for (int i = c; i <= last && i < columnWidths.length; i++) w += columnWidths[i];
        return w;
    }

    private PDFBoxFont font(Table.Cell cell) {
        // Any cell that is not a caption uses the value font.
        return ConfigurationConstants.TYPE_CAPTION.equals(cell.type) ? captionFont : valueFont;
    }

    /** Splits the text into lines no wider than the width, at spaces and line breaks. */
    private static List<String> wrap(String text, PDFBoxFont font, float width) throws IOException {
        List<String> result = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so a final line break adds an empty line.
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                String encoded = Utils.convertStringToPDFFormat(candidate);
                // Glyph widths are in 1/1000 of the font size. A word on an empty line is always
                // taken, so a word wider than the cell overflows rather than looping. Lines are
                // measured and returned in their PDF-converted form.
                if (!line.isEmpty() && font.getFont().getStringWidth(encoded) / 1000 * font.getFontSize() > width) {
                    result.add(Utils.convertStringToPDFFormat(line));
                    line = word;
                } else {
                    line = candidate;
                }
            }
            result.add(Utils.convertStringToPDFFormat(line));
        }
        return result;
    }
}
