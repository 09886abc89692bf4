package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

/**
 * What a visible signature shows: its laid-out main table, and the rotation it is drawn with.
 */
public class VisualSignatureProperties {

    public PDFBoxVisualObject mainTable;
    public float rotation;

    public VisualSignatureProperties(PDFBoxVisualObject mainTable, float rotation) {
        this.mainTable = mainTable;
        this.rotation = rotation;
    }

    public PDFBoxVisualObject getMainTable() {
        return mainTable;
    }

    public float getRotation() {
        return rotation;
    }
}
