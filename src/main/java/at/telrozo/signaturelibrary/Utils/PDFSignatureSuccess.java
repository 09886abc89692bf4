/*
 * Holds two methods with empty bodies; the class does not implement Delegate, and its map takes
 * Object values.
 */
package at.telrozo.signaturelibrary.Utils;

import java.util.Map;

import org.json.JSONObject;

public class PDFSignatureSuccess {
            public void success(String messsage, String status, Map<String, Object> informations) {
            }

                    public void successSignature(JSONObject tokenResult, JSONObject resultObj) {
        }
}
