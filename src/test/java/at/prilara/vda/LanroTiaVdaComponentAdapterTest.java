/*
 * Checks how LanroTiaVdaComponentAdapter turns a screen's outer result code, plus the inner result
 * in its Intent extras, into the pair of exceptions the caller gets. The adapter is built on the
 * Robolectric application context. The airplane-mode test changes the global setting on that same
 * context, and the adapter consults it for network errors.
 */
package at.prilara.vda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import at.prilara.common.DeviceContextAdapter;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.exception.detail.AirplaneModeException;
import at.prilara.common.exception.detail.NetworkException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.detail.VdaBindingInvalidatedException;
import at.prilara.common.exception.detail.VdaCertificateRevokedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the screens' result codes (outer and inner) become the exceptions the caller gets. */
@RunWith(RobolectricTestRunner.class)
public class LanroTiaVdaComponentAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LanroTiaVdaComponentAdapter adapter = new LanroTiaVdaComponentAdapter(context,
            new PreferencesAppIdService(context), new DeviceContextAdapter(context, "Test"));

    private static Intent inner(int code) {
        // Extras of a screen result: an inner result code, flagged as not yet handled.
        return new Intent().putExtra("innerResultCode", code).putExtra("innerResultHandled", false);
    }

    @Test
    public void resultCodesMapToTheCallersExceptions() {
        // -1, Android's RESULT_OK, gives no exception even when an inner code is present.
        VdaComponentAdapter.ExceptionContainer ok = adapter.getExceptionForVdaResult(-1, inner(14));
        assertNull(ok.exception);

        // Outer 12 with inner 14 gives the expired-activation exception, and the inner exception
        // becomes its cause.
        VdaComponentAdapter.ExceptionContainer expired = adapter.getExceptionForVdaResult(12, inner(14));
        assertEquals("Activation code expired", expired.exception.getMessage());
        assertEquals("Server Message", expired.innerException.getMessage());
        assertEquals(expired.innerException, expired.exception.getCause());

        // Without an Intent the inner exception stays null; an inner code of 0 also gives none.
        assertTrue(adapter.getExceptionForVdaResult(5, null).exception instanceof UserCancellationException);
        assertNull(adapter.getExceptionForVdaResult(5, new Intent().putExtra("innerResultCode", 0)).innerException);
        assertEquals("Key deleted", adapter.getExceptionForVdaResult(13, null).exception.getMessage());
        assertTrue(adapter.getExceptionForVdaResult(8, null).exception instanceof VdaBindingInvalidatedException);
        assertTrue(adapter.getExceptionForVdaResult(20, null).exception instanceof VdaCertificateRevokedException);
        // Codes without a mapping become UnexpectedErrorException naming the code; 17 gives
        // "Unknown error: 17".
        Exception unknown = adapter.getExceptionForVdaResult(17, null).exception;
        assertTrue(unknown instanceof UnexpectedErrorException);
        assertEquals("Unknown error: 17", unknown.getMessage());
    }

    @Test
    public void networkErrorInAirplaneModeIsReportedAsSuch() {
        assertTrue(adapter.getExceptionForVdaResult(3, null).exception instanceof NetworkException);
        // The outer code stays 3, but airplane mode now turns the result from NetworkException
        // into AirplaneModeException, so the adapter reads the setting at call time.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(adapter.getExceptionForVdaResult(3, null).exception instanceof AirplaneModeException);
    }
}
