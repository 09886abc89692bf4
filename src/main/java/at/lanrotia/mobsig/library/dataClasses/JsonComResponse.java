package at.lanrotia.mobsig.library.dataClasses;

/**
 * Result of a JSON command: the verified reply payload on success.
 */
public class JsonComResponse {
    public boolean success = false;
    public String response = null;
}
