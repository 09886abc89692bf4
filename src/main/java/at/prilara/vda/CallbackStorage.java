package at.prilara.vda;

import at.prilara.common.Error;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.SlCommandProcessor;

/**
 * Holds the callbacks of the latest operation. Every new call overwrites them.
 */
public class CallbackStorage {
    public Error errorCallback = null;
    public JsonObjectSuccess successCallback = null;

    // processor resumed with the SL command returned by the VDA app
    public SlCommandProcessor commandProcessor = null;
}
