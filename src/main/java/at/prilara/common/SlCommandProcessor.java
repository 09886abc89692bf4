package at.prilara.common;

import org.json.JSONObject;

/**
 * Processes security layer (SL) commands: starts with a command container, resumes with the
 * command a VDA returns, or ends with an error.
 */
public interface SlCommandProcessor {
    void resume(String slCommandJson);

    void start(JSONObject container);

    void error(Throwable t);
}
