package at.telrozo.signaturelibrary.Signing;

/**
 * Supplies the Filter and SubFilter names written into the PDF signature dictionary.
 */
public interface SignSignatureInterface {
    /**
     * Used to get the PDF Filter Name for the Digital Signature.
     */
    String getPDFFilter();

    /**
     * Used to get the PDF SubFilter Name for the Digital Signature.
     *
     * @return Return the name of the filter for example. adbe.pkcs7.detached
     * rfc3161 etc.
     */
    String getPDFSubFilter();

}
