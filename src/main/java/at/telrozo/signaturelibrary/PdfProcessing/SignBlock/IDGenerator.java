/*
 * Declares one operation that derives a hashed ID from a key ID.
 */
package at.telrozo.signaturelibrary.PdfProcessing.SignBlock;

public interface IDGenerator {

    String createHashedId(String keyId);

}
