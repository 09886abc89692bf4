/*
 * Activity that turns push notifications on or off on the server and finishes through handleError
 * with a result code. onCreate rejects a device that is not activated (6) or an intent without the
 * ENABLE_PUSH extra (11), shows a waiting screen, and starts an EnablePushTask with itself as
 * listener. pushEnabled then maps the task's outcome to -1 on success or 1 on failure.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;
import android.widget.TextView;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.EnablePushTask;
import at.lanrotia.mobsig.library.task.EnablePushTaskListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity enables or disables push notifications on the server.
 */
public class PushActivity extends BaseAppCompatActivity implements EnablePushTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(PushActivity.class);

    private boolean enable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);

        boolean activated = PreferenceData.isActivated(this);
        if (!activated) {
            handleError(6);
            return;
        }

        //check if all init parameters are set
        if (!getIntent().hasExtra(Parameter.ENABLE_PUSH)) {
            handleError(11);
            return;
        }

        // The default of true is never taken, because the extra was checked to be present above.
        enable = getIntent().getBooleanExtra(Parameter.ENABLE_PUSH, true);

        setContentView(R.layout.fragment_oegv_waiting);
        setTitle(R.string.waiting_head);
        TextView textView = findViewById(R.id.waiting_text);
        if (textView != null) {
            textView.setText(R.string.waiting_update_settings);
        }

        EnablePushTask enablePushTask = new EnablePushTask(this, this, enable);
        enablePushTask.execute();
    }

    @Override
    public void pushEnabled(boolean success) {
        if (success) {
            handleError(-1);
        } else {
            handleError(1);
        }
    }
}
