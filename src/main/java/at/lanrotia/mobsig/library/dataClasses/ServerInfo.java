/*
 * Reads a minimum version and a maintenance flag from JSON with Gson, and prints itself back as
 * JSON.
 */
package at.lanrotia.mobsig.library.dataClasses;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerInfo.class);
    private int minversion;
    private boolean maintenance;

    public static ServerInfo fromJson(String json) {
        ServerInfo serverInfo = null;
        try {
            // Gson fills the private fields by name, and absent keys leave 0 and false. Malformed
            // JSON is logged and yields null.
            serverInfo = new Gson().fromJson(json, ServerInfo.class);
        } catch (Exception e) {
            LOGGER.error("Exception", e);
        }
        return serverInfo;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public int getMinversion() {
        return minversion;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

}
