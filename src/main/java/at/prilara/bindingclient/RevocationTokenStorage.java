package at.prilara.bindingclient;

/**
 * Storage of the revocation token that the binding service hands out with the certificate.
 */
public interface RevocationTokenStorage {
    String loadAndRemoveToken();

    String loadToken();

    void store(String revocationToken);
}
