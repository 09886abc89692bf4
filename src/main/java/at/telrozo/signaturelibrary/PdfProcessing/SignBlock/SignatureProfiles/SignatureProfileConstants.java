/*
 * Holds string constants for a signature block: keys for signature fields and, under the template
 * heading, pairs of German row labels and their caption values. The captions are placeholder
 * expressions, fixed text or a date pattern.
 */
package at.telrozo.signaturelibrary.PdfProcessing.SignBlock.SignatureProfiles;

public class SignatureProfileConstants {

    public static final String SIG_META = "SIG_META";
    public static final String SIG_KZ = "SIG_KZ";
    public static final String SIG_ISSUER = "SIG_ISSUER";
    public static final String SIG_SUBJECT = "SIG_SUBJECT";
    public static final String SIG_DATE = "SIG_DATE";
    public static final String SIG_NUMBER = "SIG_NUMBER";
    public static final String SIG_ID = "SIG_ID";

    //Template constants
    public static final String issuer = "Aussteller-Zertifikat";
    public static final String issuerCaption = "${issuer.DN}";
    public static final String serienNr = "Serien-Nr.";
    public static final String serienNrCaption = "${sn}";
    public static final String prInfo = "Prüfinformation";
    public static final String prInfoCaption = "Informationen zur Prüfung der elektronischen Signatur finden Sie unter: https://www.signaturpruefung.gv.at\n" +
            "\n" +
            "Informationen zur Prüfung des Ausdrucks finden Sie unter: https://www.behoerde.gv.at/el_signatur/";
    public static final String date = "Datum/Zeit-UTC";
    /**
     * A SimpleDateFormat-style pattern, in which a literal T separates date from time and Z
     * appends the numeric zone offset.
     */
    public static final String dateCaption = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String methode = "Methode";
    public static final String methodeCaption = "";
    public static final String parameter = "Parameter";
    public static final String parameterCaption = "";
    public static final String signatory = "Unterzeichner";
    /**
     * The expression yields the subject's T value followed by a space when T is non-null,
     * otherwise nothing, and then always the subject's CN.
     */
    public static final String signatoryCaption = "${subject.T != null ? (subject.T + \" \") : \"\"}${subject.CN}";
}
