package at.lanrotia.mobsig.library.task;

import android.content.Context;

import at.lanrotia.mobsig.library.PushActivityTask;

/**
 * PushActivityTask for PushActivity: the listener learns only whether enabling or disabling
 * succeeded.
 */
public class EnablePushTask extends PushActivityTask {

    public EnablePushTask(Context context, EnablePushTaskListener listener, boolean enable) {
        super(context, resultCode -> listener.pushEnabled(resultCode == -1), enable);
    }
}
