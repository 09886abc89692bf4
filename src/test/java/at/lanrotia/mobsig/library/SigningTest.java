/*
 * Exercises the mobile-signature library's tasks end to end against the SignatureServer that
 * StandIn starts. Each test builds a task with the test server URL, API key and Robolectric
 * context, and StandIn.await runs it and returns whatever the task hands its listener. setUp
 * activates the device before every test by creating the second-factor key and registering, so
 * every test body starts with an activated account. tearDown stops the server and clears the
 * server system properties. The private helpers each wrap one task, so the tests read as the app's
 * flow: list TANs, confirm one by signature or QR code, or walk the SL2 command chain.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.SL2GetCommandTask;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitPasswordTask;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitSignatureTask;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2Task1;
import at.lanrotia.mobsig.library.task.SendQrCodeTask;
import at.lanrotia.mobsig.library.task.SubmitEidUpgradeConfirmationNewTask;
import at.lanrotia.mobsig.library.task.SubmitSignatureTask;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SignatureServer;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {
    /**
     * A new StandIn per test holds the server, the Robolectric application context and the single
     * account that activation registers.
     */
    private StandIn env;

    @Before
    public void setUp() throws Exception {
        env = new StandIn();
        // Activation must return OK here because the tests' tasks need an activated device and the
        // second-factor key that activate creates; any other status fails setUp before a test body
        // runs.
        assertEquals(Status.OK, env.activate().getStatus());
    }

    @After
    public void tearDown() {
        // Stops the server and clears the system properties the setting put in place, so the next
        // test's StandIn starts without leftovers.
        env.stop();
    }

    @Test
    public void tanListedAndConfirmedWithTheFingerprintSignature() throws Exception {
        // The returned Tan is the server's own record of the pending signature; the test later
        // reads its confirmed flag and QR code directly from it.
        SignatureServer.Tan requested = env.server.requestSignature(env.account, "Vertrag 4711", 2);
        TANResponse list = tans();
        assertTrue(list.hasStatusOk());
        // Exactly one TAN must be listed, the one just requested, so index 0 is that TAN.
        assertEquals(1, list.getTanData().size());
        TANData tan = list.getTanData().get(0);
        assertEquals("Vertrag 4711", tan.getReferenceValue());

        // Concatenates reference value and nonce, encodes them as UTF-8, signs them with
        // SHA256withRSA and the keystore's second-factor key, and returns Base64, as the
        // fingerprint screen would.
        String signature = StandIn.sign(tan.getReferenceValue(), tan.getNonceToSign());
        // Submits with the same sessionId that the listing returned, together with the listed TAN.
        Status status = StandIn.await(listener -> new SubmitSignatureTask(StandIn.SERVER, StandIn.API_KEY, env.context,
                listener::accept, tan.getTan(), signature, list.sessionId));
        assertEquals(Status.OK, status);
        // The server record flips to confirmed, and a fresh listing comes back empty because the
        // TAN is no longer pending.
        assertTrue(requested.confirmed);
        assertTrue(tans().getTanData().isEmpty());
    }

    @Test
    public void scannedQrCodeMustBeTheOneTheBrowserShows() throws Exception {
        SignatureServer.Tan requested = env.server.requestSignature(env.account, "Antrag 17", 1);
        TANResponse list = tans();
        TANData tan = list.getTanData().get(0);
        // The TAN must carry the QR auth-code type, so it is confirmed by sending the scanned code
        // instead of a signature.
        assertEquals(TANData.AUTH_CODE_TYPE_QR, tan.getAuthCodeType());

        // A code that differs from requested.qrCode yields WRONG_QR_CODE and leaves the TAN
        // unconfirmed; the same TAN still accepts the right code afterwards, so a wrong scan does
        // not use it up.
        assertEquals(QRStatus.WRONG_QR_CODE, sendQrCode(tan.getTan(), "another code", list.sessionId));
        assertFalse(requested.confirmed);
        assertEquals(QRStatus.OK, sendQrCode(tan.getTan(), requested.qrCode, list.sessionId));
        assertTrue(requested.confirmed);
    }

    /**
     * SL2: command handed in, password (a wrong one first), an upgrade confirmation, data to sign,
     * a signature that does not verify (its polling id reports an error), the right one, and the
     * redirect; polling without an answer fails.
     */
    @Test
    public void sl2ChainFromTheCommandToTheRedirect() throws Exception {
        // The returned session id ties every later SL2 call of this chain together.
        SL2Response token = StandIn.await(listener -> new SL2Task1(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept,
                "eyJ2IjoxMH0", "app://app", "at.example.caller", "caller key"));
        assertTrue(token.wasSuccessful());
        String sid = token.getSessionId();

        // A wrong password is refused directly with an error message, without a polling id, and
        // the same session still takes the right password next.
        SL2IdResponse wrongPassword = submitPassword("falsch", sid);
        assertFalse(wrongPassword.wasSuccessful());
        assertNotNull(wrongPassword.getErrorMessage());
        SL2IdResponse submitPassword = submitPassword(StandIn.PASSWORD, sid);
        // The right password yields a polling id, and polling it reports the step as finished.
        assertTrue(poll(submitPassword.getPollingId()).isFinished());

        // With genericCommand set to 11, the next command is of type 13 and carries "11" as
        // GenericCommandType; the upgrade confirmation answers it.
        env.account.genericCommand = 11;
        String command = nextCommand(sid);
        assertEquals(13, XMLUtil.parseCommandType(command));
        assertEquals("11", XMLUtil.parseFirstValue(command, "GenericCommandType"));
        SL2IdResponse upgrade = StandIn.await(listener -> new SubmitEidUpgradeConfirmationNewTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, sid));
        assertTrue(poll(upgrade.getPollingId()).isFinished());

        command = nextCommand(sid);
        // After the upgrade, the next command is type 23, from which the TAN, nonce and reference
        // value to sign are parsed.
        assertEquals(23, XMLUtil.parseCommandType(command));
        String tan = XMLUtil.parseTan(command);
        // Signing other data with the right nonce gives a signature whose submission succeeds
        // (submitSignature asserts that) but whose polling reports failure; the same TAN then
        // still takes the correct signature.
        String wrongSignature = StandIn.sign("other data", XMLUtil.parseNonce(command));
        SL2PollingResponse rejected = poll(submitSignature(wrongSignature, tan, sid).getPollingId());
        assertFalse(rejected.wasSuccessful());

        String signature = StandIn.sign(XMLUtil.parseReferenceValue(command), XMLUtil.parseNonce(command));
        SL2PollingResponse accepted = poll(submitSignature(signature, tan, sid).getPollingId());
        // The accepted signature must be successful, finished and no longer waiting, all three at
        // once.
        assertTrue(accepted.wasSuccessful() && accepted.isFinished() && !accepted.isWaiting());

        command = nextCommand(sid);
        assertEquals(24, XMLUtil.parseCommandType(command));
        // Type 24 carries the redirect back to the app URL given to SL2Task1, with the result in
        // its slcommand parameter.
        assertTrue(XMLUtil.parseRedirectUrl(command).startsWith("app://app?slcommand="));

        env.server.stop();
        // With the server stopped, polling the earlier, already finished id still reaches the
        // listener, with an unsuccessful response.
        assertFalse(poll(submitPassword.getPollingId()).wasSuccessful());
    }

    private TANResponse tans() throws Exception {
        // The listing also carries the sessionId that the confirm tasks must pass back.
        return StandIn.await(listener -> new GetTanTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
    }

    private QRStatus sendQrCode(String tan, String qrCode, String sessionId) throws Exception {
        return StandIn.await(listener -> new SendQrCodeTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept,
                tan, qrCode, sessionId));
    }

    private SL2IdResponse submitPassword(String password, String sid) throws Exception {
        return StandIn.await(listener -> new SL2PollingIdSubmitPasswordTask(StandIn.SERVER, StandIn.API_KEY, env.context,
                listener::accept, env.account.phoneNumber, password, sid));
    }

    private SL2IdResponse submitSignature(String signature, String tan, String sid) throws Exception {
        SL2IdResponse response = StandIn.await(listener -> new SL2PollingIdSubmitSignatureTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, signature, sid, tan));
        // Only the submission itself is asserted successful; whether the signature verifies shows
        // up in the polling result.
        assertTrue(response.wasSuccessful());
        return response;
    }

    private String nextCommand(String sid) throws Exception {
        // Returns the session's next command as XML, which the tests parse with XMLUtil for type,
        // TAN, nonce and redirect.
        SL2CommandResponse response = StandIn.await(listener -> new SL2GetCommandTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, sid));
        assertTrue(response.wasSuccessful());
        return response.getCommand();
    }

    private SL2PollingResponse poll(String pollingId) throws Exception {
        // Unlike the other tasks, polling is built without an API key.
        return StandIn.await(listener -> new SL2PollingTask(StandIn.SERVER, env.context, listener::accept, pollingId));
    }
}
