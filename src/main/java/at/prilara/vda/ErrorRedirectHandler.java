/*
 * Turns a failure into a VIEW intent aimed at a fixed callback URL. The intent carries the
 * exception's simple class name and message as query parameters, plus those of its direct cause
 * when there is one. error logs the failure and hands the rest to the main thread. There the
 * intent either becomes the activity's result or is launched before the activity is finished,
 * depending on the two flags given at construction.
 */
package at.prilara.vda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import at.prilara.common.Error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorRedirectHandler implements Error {

    public static final Logger logger = LoggerFactory.getLogger(ErrorRedirectHandler.class);

    public final PluginDelegate delegate;
    public final String url;
    public final boolean useActivityResult;
    public final boolean autoFinish;

    public ErrorRedirectHandler(PluginDelegate delegate, String url, boolean useActivityResult, boolean autoFinish) {
        this.delegate = delegate;
        this.url = url;
        this.useActivityResult = useActivityResult;
        this.autoFinish = autoFinish;
    }

    @Override
    public void error(Throwable e) {
        logger.error("Error", e);
        // Posting to the main looper lets error be called from any thread, such as a background
        // resume, while the delegate's activity calls still run on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> sendErrorRedirect(e));
    }

    private void sendErrorRedirect(Throwable e) {
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("error", e.getClass().getSimpleName())
                .appendQueryParameter("error-message", e.getMessage());
        Throwable cause = e.getCause();
        if (cause != null) {
            builder.appendQueryParameter("cause", cause.getClass().getSimpleName())
                    .appendQueryParameter("cause-message", cause.getMessage());
        }
        Uri returnUri = builder.build();
        logger.debug("error: Sending " + returnUri.toString());
        Intent backIntent = new Intent("android.intent.action.VIEW").setData(returnUri);
        // Only activity-result mode without auto-finish returns the intent, as a cancelled result;
        // every other flag combination launches it and then finishes the activity.
        if (useActivityResult && !autoFinish) {
            delegate.setResultOfActivity(Activity.RESULT_CANCELED, backIntent);
        } else if (!useActivityResult && !autoFinish) {
            delegate.startActivityNoResult(backIntent);
            delegate.finishActivity();
        } else {
            delegate.startActivityNoResult(backIntent);
            delegate.finishActivity();
        }
    }

}
