package at.prilara.authclient;

/**
 * What happens with the result of a SAML login: an artifact, a posted assertion or a session
 * cookie. The boolean methods return true when they consumed the result.
 */
public interface SamlCompletionStrategy {
    boolean completeArtifact(String url, String samlArtifact, String relayState);

    boolean completePost(String url, String samlResponse, String relayState);

    void completeCookie(String url, String cookie);
}
