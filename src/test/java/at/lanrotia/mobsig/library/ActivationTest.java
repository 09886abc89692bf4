package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.RegStatusTask;
import at.lanrotia.mobsig.library.task.RegisterTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private StandIn env;

    @Before
    public void setUp() throws Exception {
        env = new StandIn();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void activationCodeIsInActivationUntilTheUserEntersIt() throws Exception {
        env.createSecondFactorKey();
        RegistrationResponse registration = StandIn.await(listener -> new RegisterTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, null, "Testgerät", "NO_HOST_APP_ID"));
        assertEquals(registration.getErrorMessage(), Status.OK, registration.getStatus());
        assertEquals(registration.getAppToken(), PreferenceData.getAppToken(env.context));
        assertNotNull(registration.getActivationCode());

        RegStatusData status = StandIn.await(listener -> new RegStatusTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
        assertTrue(status.isOK());
        assertTrue(status.isInActivation());
        assertFalse(status.isFinishedApp());

        assertTrue(env.server.enterActivationCode(env.account, registration.getActivationCode()));
        status = StandIn.await(listener -> new RegStatusTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
        assertTrue(status.isOK());
        assertTrue(status.isFinishedApp());
        assertFalse(status.isInActivation());
    }

    @Test
    public void registrationQrCodeActivatesTheApp() throws Exception {
        RegistrationResponse registration = env.activate();
        assertEquals(Status.OK, registration.getStatus());
        assertTrue(env.server.registration(registration.getAppToken()).activated);
    }
}
