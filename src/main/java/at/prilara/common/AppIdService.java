package at.prilara.common;

/**
 * Keeps the id of this app installation: the current one and the one before it.
 */
public interface AppIdService {
    String generateNewAppId();

    String getCurrentAppId();

    String getPreviousAppId();
}
