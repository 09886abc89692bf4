/*
 * Runs a FingerprintManager authentication and shows its progress in an icon and status text.
 * startListening opens a session tied to a CancellationSignal. stopListening cancels that session
 * and any pending lockout restart. Help messages, failed matches and errors show a warning state
 * that reverts to the hint after a delay. A temporary lockout restarts listening after 30 s, and a
 * success shows confirmation, then reports after 600 ms. Only success and user cancellation reach
 * the Callback, and the cancelled and succeeded flags stop a later cancel from being reported a
 * second time. Handlers use the current thread's Looper, so calls must come from such a thread.
 */
package at.prilara.utils.biometrics;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.oegvat.R;

public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * How long a warning stays before the hint returns.
     */
    static final long ERROR_TIMEOUT_MILLIS = 1800;
    /**
     * Wait after a temporary lockout before listening restarts. The warning stays for the same
     * time.
     */
    static final long ERROR_TIMEOUT_MILLIS_LOCK = 30000;
    /**
     * Gap between showing the success state and reporting it, so the user sees the confirmation.
     */
    static final long SUCCESS_DELAY_MILLIS = 600;

    public final FingerprintManager fingerprintManager;
    public final ImageView icon;
    public final TextView statusText;
    public final Callback callback;
    public CancellationSignal cancellationSignal;
    public FingerprintManager.CryptoObject cryptoObject;

    /**
     * Set when the system reports a user cancel. cancelAuthentication checks it so the cancel is
     * not reported again.
     */
    public boolean cancelled;

    private boolean succeeded;
    private Handler restartHandler;
    /**
     * Held in a field so stopListening can remove this exact pending restart.
     */
    private final Runnable restartTask = () -> restartAuthentication();

    /**
     * Posted on statusText, so statusText.removeCallbacks can cancel a pending reset.
     */
    public final Runnable resetHintTask =
            new Runnable() {
                @Override
                public void run() {
                    statusText.setTextColor(statusText.getResources().getColor(R.color.hint_color, null));
                    statusText.setText(R.string.fingerprint_hint);
                    icon.setImageResource(R.drawable.ic_fingerprint);
                }
            };

    public FingerprintUiHelper(FingerprintManager fingerprintManager,
                               ImageView icon, TextView statusText, Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.callback = callback;
    }

    public boolean isFingerprintAvailable() {
        // The line below prevents the false positive inspection from Android Studio
        // noinspection ResourceType
        return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Can be called repeatedly, since both steps check for null. Setting cancellationSignal to
     * null also marks that no session is active, which onAuthenticationError uses to hide the
     * cancel error this triggers.
     */
    public void stopListening() {
        if (restartHandler != null) {
            restartHandler.removeCallbacks(restartTask);
        }
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void cancelAuthentication() {
        stopListening();
        if (!cancelled && !succeeded) {
            new Handler()
                    .postDelayed(() -> notifyCancelledAfterStop(), 100);
        }
    }

    private void notifyCancelled() {
        callback.onError(new UserCancellationException());
    }

    private void notifyCancelledAfterStop() {
        callback.onError(new UserCancellationException());
    }

    private void notifySucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onAuthenticated(result);
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Returns silently when unavailable. The fragment's onStart reports that case.
        if (!isFingerprintAvailable()) {
            return;
        }
        // The UI resets to the hint before a new session, and the crypto object is kept so a
        // lockout restart can reuse it.
        resetHintTask.run();
        this.cryptoObject = cryptoObject;
        cancellationSignal = new CancellationSignal();
        // Flags 0 and a null handler deliver these callbacks on the main looper.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
        icon.setImageResource(R.drawable.ic_fingerprint);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // A system-reported user cancel is shown as an error, and the cancellation reaches the
        // callback 100 ms later.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
            cancelled = true;
            new Handler()
                    .postDelayed(() -> notifyCancelled(), 100);
            statusText.setText(errString);
            showErrorState(ERROR_TIMEOUT_MILLIS);
            return;
        }
        // Temporary lockout: listening stops and restarts after 30 s. The warning lasts just as
        // long, so the hint returns when listening resumes.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            stopListening();
            restartHandler = new Handler();
            restartHandler.postDelayed(restartTask, ERROR_TIMEOUT_MILLIS_LOCK);
            statusText.setText(errString);
            showErrorState(ERROR_TIMEOUT_MILLIS_LOCK);
            return;
        }

        // Permanent lockout: a timeout of 0 leaves the warning in place, and nothing restarts or
        // reports.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
            statusText.setText(R.string.fingerprint_error_lockout_permanent);
            showErrorState(0);
            return;
        }

        // a cancellation after listening was stopped is not shown
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED && cancellationSignal == null) {
            return;
        }

        // Any other error is only shown. Nothing here restarts listening until the next onResume
        // or lockout restart.
        statusText.setText(errString);

        showErrorState(ERROR_TIMEOUT_MILLIS);
    }

    private void restartAuthentication() {
        startListening(cryptoObject);
    }

    @Override
    public void onAuthenticationFailed() {
        // A non-matching finger does not end the session, so only a timed message is shown.
        String errorText = icon.getResources().getString(R.string.fingerprint_not_recognized);
        showMessage(errorText, ERROR_TIMEOUT_MILLIS);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        statusText.setText(helpString);
        showErrorState(ERROR_TIMEOUT_MILLIS);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Set before the delayed report, so a cancel tap during the 600 ms window does not report
        // a cancellation.
        succeeded = true;
        // Drops a pending hint reset so it cannot overwrite the success text.
        statusText.removeCallbacks(resetHintTask);
        icon.setImageResource(R.drawable.ic_fingerprint_success);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.success_color, null));
        statusText.setText(R.string.fingerprint_recognized);
        new Handler()
                .postDelayed(() -> notifySucceeded(result), SUCCESS_DELAY_MILLIS);
    }

    public final void showMessage(CharSequence errString, long millis) {
        statusText.setText(errString);
        showErrorState(millis);
    }

    /**
     * Call this method when time-out or filing.
     */
    public final void showErrorState(long millis) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.warning_color, null));
        // Removing first means only the latest warning's timeout applies. For example, a help
        // message 1 s after a failure still gets its full 1800 ms. A millis value of 0 keeps the
        // warning until something else changes the UI.
        statusText.removeCallbacks(resetHintTask);
        if (millis > 0) {
            statusText.postDelayed(resetHintTask, millis);
        }
    }

    /**
     * onAuthenticated arrives after the success delay, and onError only for user cancellation.
     */
    public interface Callback {

        void onAuthenticated(FingerprintManager.AuthenticationResult result);

        void onError(Throwable throwable);
    }
}
