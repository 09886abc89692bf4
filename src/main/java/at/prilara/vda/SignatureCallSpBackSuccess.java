/*
 * Hands an SL command result back by Base64-encoding the result JSON into a query parameter on the
 * stored callback URL, then setting that URI as a successful activity result through the plugin
 * delegate.
 */
package at.prilara.vda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.prilara.common.JsonObjectSuccess;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureCallSpBackSuccess implements JsonObjectSuccess {

    public static final Logger logger = LoggerFactory.getLogger(SignatureCallSpBackSuccess.class);

	public final String callbackUrl;
	public final PluginDelegate pluginDelegate;

    public SignatureCallSpBackSuccess(final PluginDelegate pluginDelegate, final String callbackUrl) {
        this.callbackUrl = callbackUrl;
        this.pluginDelegate = pluginDelegate;
    }

    @Override
	public void success(JSONObject result) {
        logger.debug("success to: " + callbackUrl);
        // getBytes() uses the platform default charset. URL-safe, unwrapped Base64 keeps '+', '/'
        // and newlines out of the parameter.
        final String slCommandBase64 = Base64.encodeToString(result.toString().getBytes(),
                Base64.NO_WRAP | Base64.URL_SAFE);
        final Uri uri = Uri.parse(callbackUrl).buildUpon().
                appendQueryParameter("slcommand", slCommandBase64).
                build();
        final Intent intent = new Intent().setData(uri);
		// Any query parameters already on the callback URL are kept ahead of slcommand.
		pluginDelegate.setResultOfActivity(Activity.RESULT_OK, intent);
    }

}
