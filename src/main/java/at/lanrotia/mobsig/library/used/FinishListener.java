/*
 * Finishes an activity through RoutingUtil when a dialog button is clicked or the dialog is
 * cancelled, and both events take the same path. The constructor used decides the outcome: no code
 * and no data returns OK, a code alone returns that code, and a key and value pair return the code
 * together with that data.
 */
package at.lanrotia.mobsig.library.used;

import android.app.Activity;
import android.content.DialogInterface;

import at.lanrotia.mobsig.library.util.RoutingUtil;

public class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;
    private int resultCode = -1;
    private boolean hasData = false;
    private String resultKey;
    private String resultValue;

    public FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    public FinishListener(Activity activityToFinish, int resultCode) {
        this.activityToFinish = activityToFinish;
        this.resultCode = resultCode;
    }

    public FinishListener(Activity activityToFinish, int resultCode, String resultKey, String resultValue) {
        this.activityToFinish = activityToFinish;
        this.resultCode = resultCode;
        this.hasData = true;
        this.resultKey = resultKey;
        this.resultValue = resultValue;
    }


    public void onCancel(DialogInterface dialog) {
        run();
    }

    public void onClick(DialogInterface dialog, int which) {
        run();
    }

    private void run() {
        // The default -1 equals Activity.RESULT_OK, so new FinishListener(a, -1) also takes the
        // returnOK branch; once data was given, the third branch is never reached, whatever the
        // code.
        if (this.resultCode == -1 && !this.hasData) {
            RoutingUtil.returnOK(activityToFinish);
        } else if (this.hasData) {
            RoutingUtil.returnWithCodeAndData(activityToFinish, this.resultCode, resultKey, resultValue);
        } else {
            RoutingUtil.returnWithCode(activityToFinish, resultCode);
        }
    }
}
