/*
 * Checks which fragment or activity result the library's screens choose from the server's state.
 * Each case sets values on env.server or in PreferenceData, then starts a new activity through the
 * start helper so the activity reads the new state during setup. awaitResult covers the cases
 * where the activity finishes itself instead of showing a fragment.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import at.gv.oe.app.testing.Screens;
import at.gv.oe.app.testing.Web;
import at.lanrotia.mobsig.library.activity.PdfViewer2;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.TanInfo;
import at.lanrotia.mobsig.library.fragments.EIDContractFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.SignFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.TanListViewFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.PreRegisterTask;
import at.lanrotia.mobsig.library.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SignatureServer;

/** Which screen the server's state leads to: the eID registration status, the kind and number of open signatures. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRoutingTest {
    private StandIn env;

    @Before
    public void setUp() throws Exception {
        env = new StandIn();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    private <T extends Activity> T start(Class<T> type) {
        // Builds the activity with an explicit intent and runs it through setup, so it is created,
        // started and resumed before the test inspects it.
        return Robolectric.buildActivity(type, new Intent(env.context, type)).setup().get();
    }

    private static void awaitResult(Activity activity, int resultCode) throws Exception {
        // Waits up to 30 seconds for the activity to finish, then checks the result code it set.
        Web.await(activity::isFinishing, 30_000);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    @Test
    public void eidStatusDecidesTheRegistrationStep() throws Exception {
        env.createSecondFactorKey();
        String qrCode = env.server.registrationQr(env.account, 3);
        PreRegistrationResponse preRegistration = StandIn.await(listener -> new PreRegisterTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, JsonUtil.parse("qridentifier", qrCode), "Testgerät", "NO_HOST_APP_ID", false));
        assertEquals(Status.OK, preRegistration.getStatus());
        // The eID flag is set before any screen starts, and the final assertion shows it cleared
        // once status 5 activates the app.
        PreferenceData.setEidFlag(env.context, true);
        // The record is changed in place between starts, so each new activity sees the next eID
        // status.
        SignatureServer.Registration registration = env.server.registration(PreferenceData.getAppToken(env.context));

        // Right after pre-registration the activity shows the fingerprint fragment, and with
        // status 14 it shows the contract fragment.
        Screens.screen((RegistrationActivity) start(RegistrationActivity.class), EIDRegFingerprintFragment.class);
        registration.eidStatus = 14;
        Screens.screen((RegistrationActivity) start(RegistrationActivity.class), EIDContractFragment.class);
        // Status 8 ends the activity with result 1 and leaves the app unactivated, while status 5
        // ends it with RESULT_OK and activates it.
        registration.eidStatus = 8;
        awaitResult(start(RegistrationActivity.class), 1);
        assertFalse(PreferenceData.isActivated(env.context));
        registration.eidStatus = 5;
        awaitResult(start(RegistrationActivity.class), Activity.RESULT_OK);
        assertTrue(PreferenceData.isActivated(env.context));
        assertFalse(PreferenceData.hasEidFlag(env.context));
    }

    @Test
    public void openSignaturesRouteByKindAndNumber() throws Exception {
        env.activate();
        // With a single Scan request open, SL1Activity finishes with result 1 instead of showing a
        // screen.
        env.server.requestSignature(env.account, "Scan", 1);
        awaitResult(start(SL1Activity.class), 1);

        // Adding the Finger request leaves two signatures open, so the TAN list is shown.
        env.server.requestSignature(env.account, "Finger", 2);
        SL1Activity activity = start(SL1Activity.class);
        Screens.screen(activity, TanListViewFragment.class);
        ListView list = Screens.view(activity, R.id.tan_list_list);
        // The test does not rely on list order, so the row is chosen by its reference value, which
        // holds the letters of Finger separated by spaces.
        int position = ((TanInfo) list.getAdapter().getItem(0)).getReferenceValue().contains("F i n g e r") ? 0 : 1;
        // performItemClick needs a row view, which is taken from the adapter, and the position is
        // passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Screens.screen(activity, SignFingerprintFragment.class);
        assertTrue(Screens.text(activity, R.id.sl2_tan_reference_value).contains("F i n g e r"));
    }

    /** The PDF viewer in the contract design hides the external link when the caller asks it to. */
    @Test
    public void contractViewerHidesTheExternalLinkWhenAsked() {
        PdfViewer2 viewer = Robolectric.buildActivity(PdfViewer2.class, new Intent(env.context, PdfViewer2.class)
                .putExtra("EidContractDesign", true).putExtra("ShowExternButton", false)).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.viewExtern).getVisibility());
    }
}
