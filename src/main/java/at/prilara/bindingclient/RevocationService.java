package at.prilara.bindingclient;

/**
 * Keeps the revocation token of the binding and revokes the binding at the service.
 */
public interface RevocationService {
    String getBindingServiceUrl();

    void revokeBinding(boolean wrongAppName);

    void store(String revocationToken);
}
