/*
 * Delegate that reacts only to failures: both success overloads are empty, and error hands the
 * throwable to the callback given at construction.
 */
package at.telrozo.signaturelibrary.Utils;

import at.telrozo.signaturelibrary.Activity.SignatureApi;

import java.util.Map;

import org.json.JSONObject;

public class ErrorDelegate implements Delegate {

    public SignatureApi.Callback<SignatureApi.SignatureStatus> callback;

    public ErrorDelegate(SignatureApi.Callback<SignatureApi.SignatureStatus> callback){
        this.callback = callback;
    }
    @Override
    public void success(String message, String resultType, Map<String, String> informations) {

    }

    @Override
    public void success(JSONObject tokenResult, JSONObject status) {

    }

    @Override
    public void error(Throwable t) {
        // Runs on the caller's thread; SignImpl calls it from doInBackground, so onError fires off
        // the main thread.
        callback.onError(t);
    }
}
