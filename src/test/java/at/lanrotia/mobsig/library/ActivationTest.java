/*
 * Checks three routes to an activated app: registration with an activation code entered by the
 * user, activation through env.activate, and eID registration through pre-registration, TAN
 * signing, contract acceptance and identification. Each step runs a library task through
 * StandIn.await and then checks the task's reply or the registration record held by env.server.
 * The eID test depends on strict order, because each step moves the eID status that the next step
 * reads.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.AcceptContractTask;
import at.lanrotia.mobsig.library.task.GetEidStatusTask;
import at.lanrotia.mobsig.library.task.GetEidTanTask;
import at.lanrotia.mobsig.library.task.PreRegisterTask;
import at.lanrotia.mobsig.library.task.RegStatusTask;
import at.lanrotia.mobsig.library.task.RegisterTask;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SubmitSignatureTask;
import at.lanrotia.mobsig.library.util.JsonUtil;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Not activated in setUp, because activation is what these tests exercise.
     */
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
        // Created first so the second-factor key already exists when RegisterTask runs.
        env.createSecondFactorKey();
        RegistrationResponse registration = StandIn.await(listener -> new RegisterTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, null, "Testgerät", "NO_HOST_APP_ID"));
        // The reply's error message serves as the assertion message, so a failed registration
        // shows the server's reason.
        assertEquals(registration.getErrorMessage(), Status.OK, registration.getStatus());
        // Registration stores the returned app token in the preferences.
        assertEquals(registration.getAppToken(), PreferenceData.getAppToken(env.context));
        assertNotNull(registration.getActivationCode());

        // Until the code is entered, the status reads in activation and not finished.
        RegStatusData status = StandIn.await(listener -> new RegStatusTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
        assertTrue(status.isOK());
        assertTrue(status.isInActivation());
        assertFalse(status.isFinishedApp());

        // The code is entered on the server side for the account, and the next status read must
        // show activation finished.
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

    /**
     * eID registration: TAN confirmed with the second-factor key, contract accepted, then the
     * polling id waits until the user has identified in the browser.
     */
    @Test
    public void eidRegistrationWaitsForTheIdentificationAndThenActivates() throws Exception {
        env.createSecondFactorKey();
        // The QR code is made for the account with argument 3 and passed to PreRegisterTask
        // through JsonUtil.parse under the key qridentifier.
        String qrCode = env.server.registrationQr(env.account, 3);
        PreRegistrationResponse registration = StandIn.await(listener -> new PreRegisterTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, JsonUtil.parse("qridentifier", qrCode), "Testgerät", "NO_HOST_APP_ID", false));
        assertEquals(Status.OK, registration.getStatus());
        String appToken = PreferenceData.getAppToken(env.context);
        // The eID status reads 2 after pre-registration, 14 after the TAN signature and 11 after
        // the contract, and each read goes through eidStatus, which also requires an OK reply.
        assertEquals(2, eidStatus(qrCode, appToken).eidStatus);

        TANResponse tans = StandIn.await(listener -> new GetEidTanTask(StandIn.SERVER, StandIn.API_KEY, env.context,
                listener::accept, null, appToken, false));
        // Only the first TAN is used, and the list size is not checked here.
        TANData tan = tans.getTanData().get(0);
        String signature = StandIn.sign(tan.getReferenceValue(), tan.getNonceToSign());
        Status signed = StandIn.await(listener -> new SubmitSignatureTask(StandIn.SERVER, StandIn.API_KEY, env.context,
                listener::accept, tan.getTan(), signature, tans.sessionId));
        assertEquals(Status.OK, signed);
        assertEquals(14, eidStatus(qrCode, appToken).eidStatus);

        BasicResponse contract = StandIn.await(listener -> new AcceptContractTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
        assertTrue(contract.hasStatusOk());
        EidStatusResponse finishing = eidStatus(qrCode, appToken);
        assertEquals(11, finishing.eidStatus);
        // While identification is open, polling succeeds but reports waiting and not finished.
        SL2PollingResponse waiting = poll(finishing.getPollingId());
        assertTrue(waiting.wasSuccessful() && waiting.isWaiting() && !waiting.isFinished());

        // Completing the identification on the server moves the same polling id to finished.
        env.server.completeIdentification(appToken);
        assertTrue(poll(finishing.getPollingId()).isFinished());
        // The two-value callback is packed into an array for await, and the test expects status 5
        // with a validity date later than now.
        Object[] status = StandIn.await(listener -> new GetEidRegStatusTask(env.context, (eid, validUntil) -> listener.accept(new Object[]{eid, validUntil})));
        assertEquals(5, status[0]);
        assertTrue(((Date) status[1]).after(new Date()));
    }

    private EidStatusResponse eidStatus(String qrCode, String appToken) throws Exception {
        // Reads the eID status for this QR code and app token, and fails the test on any reply
        // that is not OK.
        EidStatusResponse response = StandIn.await(listener -> new GetEidStatusTask(StandIn.SERVER, StandIn.API_KEY, env.context,
                listener::accept, qrCode, appToken));
        assertEquals(Status.OK, response.getStatus());
        return response;
    }

    private SL2PollingResponse poll(String pollingId) throws Exception {
        // Polls once and returns the reply unchecked, so each caller asserts the state it expects.
        return StandIn.await(listener -> new SL2PollingTask(StandIn.SERVER, env.context, listener::accept, pollingId));
    }
}
