/*
 * Delegate whose three methods all have empty bodies, so every call returns without effect and
 * error swallows the throwable.
 */
package at.telrozo.signaturelibrary.Utils;

import java.util.Map;

import org.json.JSONObject;

public class PDFDelegate implements Delegate {
    @Override
    public void success(String message, String resultType, Map<String, String> informations) {

    }

    @Override
    public void success(JSONObject tokenResult, JSONObject status) {

    }

    @Override
    public void error(Throwable t) {

    }


}
