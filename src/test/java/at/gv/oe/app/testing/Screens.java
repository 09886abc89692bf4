package at.gv.oe.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Runs the activity a plugin started for a result as the framework would: built from the
 * started intent with the host as its caller, driven through its views, and its result handed
 * back to the host's onActivityResult once it finished.
 */
public final class Screens {
    private Screens() {}

    /** A started activity together with the request that started it. */
    public static final class Started<T extends Activity> {
        public final IntentForResult request;
        public final ActivityController<T> controller;

        Started(IntentForResult request, ActivityController<T> controller) {
            this.request = request;
            this.controller = controller;
        }

        public T get() { return controller.get(); }
    }

    /** Waits until the host started an activity for a result, then creates and shows it. */
    public static <T extends Activity> Started<T> next(Activity host, Class<T> type) throws Exception {
        IntentForResult[] request = new IntentForResult[1];
        Web.await(() -> (request[0] = shadowOf(host).getNextStartedActivityForResult()) != null, 30_000);
        if (!request[0].intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + request[0].intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, request[0].intent);
        shadowOf(controller.get()).setCallingActivity(host.getComponentName());
        controller.setup();
        return new Started<>(request[0], controller);
    }

    /** Waits until the started activity finished and delivers its result to the host. */
    public static void returnResult(Activity host, Started<?> started) throws Exception {
        Web.await(() -> started.get().isFinishing(), 30_000);
        shadowOf(host).receiveResult(started.request.intent, shadowOf(started.get()).getResultCode(),
                shadowOf(started.get()).getResultIntent());
        started.controller.pause().stop().destroy();
    }

    /** Waits until the activity shows a view with this id (visible fragments included). */
    public static <V extends View> V view(Activity activity, int id) throws Exception {
        View[] found = new View[1];
        Web.await(() -> (found[0] = activity.findViewById(id)) != null && found[0].isShown(), 30_000);
        @SuppressWarnings("unchecked") V view = (V) found[0];
        return view;
    }

    /** Waits until the given screen (fragment) is the current one. */
    public static <F extends Fragment> F screen(FragmentActivity activity, Class<F> type) throws Exception {
        Fragment[] found = new Fragment[1];
        Web.await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed()) { found[0] = f; return true; }
            }
            return false;
        }, 30_000);
        return type.cast(found[0]);
    }

    public static void click(Activity activity, int id) throws Exception {
        View view = view(activity, id);
        Web.await(view::isEnabled, 30_000);
        view.performClick();
    }

    public static String text(Activity activity, int id) throws Exception {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** Waits for a dialog and taps its positive button (Ok, Yes). */
    public static void confirmDialog() throws Exception {
        AlertDialog[] dialog = new AlertDialog[1];
        Web.await(() -> (dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing(), 30_000);
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    /** The device has a fingerprint sensor with an enrolled finger. */
    public static void fingerprintSensor() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(manager);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    /** The user lays the enrolled finger on the sensor while the fingerprint prompt waits. */
    public static void touchSensor() throws Exception {
        FingerprintManager manager = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        Web.await(() -> { try { ((ShadowFingerprintManager) Shadow.extract(manager)).authenticationSucceeds(); return true; } catch (RuntimeException e) { return false; } }, 30_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
