/*
 * Runs the library's account tasks against a StandIn environment that is activated before each
 * test, so every test starts with an app token. Each task is built inside StandIn.await, which
 * hands the lambda a listener and returns the value passed to that listener. The tests then check
 * both the reply and the server-side account or registration that the task should have changed.
 * The password-reset test runs its steps in server order and reuses one session id throughout, and
 * the helpers at the end hold the repeated status, one-time-password and TAN-confirmation steps.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.gv.oe.app.testing.Web;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.EnablePushTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.PwdResetEnterOtpTask;
import at.lanrotia.mobsig.library.task.PwdResetFinishedTask;
import at.lanrotia.mobsig.library.task.PwdResetGetStatusTask;
import at.lanrotia.mobsig.library.task.PwdResetPostFinishSigTask;
import at.lanrotia.mobsig.library.task.PwdResetSendPostTanTask;
import at.lanrotia.mobsig.library.task.PwdResetSetPwdTask;
import at.lanrotia.mobsig.library.task.PwdResetStartTask;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SubmitSignatureTask;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {
    /**
     * Created in setUp and stopped in tearDown, so no server or preference state carries over from
     * one test to the next.
     */
    private StandIn env;
    /**
     * Kept from the activation in setUp so a test can still find this app's registration on the
     * server after the library has deleted or changed its own copy.
     */
    private String appToken;

    @Before
    public void setUp() throws Exception {
        env = new StandIn();
        // Activation runs before every test because each task below works on an activated app.
        appToken = env.activate().getAppToken();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, because JUnit calls @After methods in every case.
        env.stop();
    }

    @Test
    public void signerInfoContractDataAndCertificateStatus() throws Exception {
        // The signer info must match the environment's account, with the first-factor id equal to
        // the account's phone number.
        SL2SignerInfoResponse info = StandIn.await(listener -> new GetSignerInfoTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
        assertEquals(Status.OK, info.getStatus());
        assertEquals("Musterfrau", info.getSignatorData().surname);
        assertEquals(env.account.phoneNumber, info.getSignatorData().firstfactorId);

        // The contract callback has many parameters, so only the error code, first name and
        // contract id are packed into one array for await to return.
        Object[] contract = StandIn.await(listener -> new GetContractDataTask(env.context, (errorCode, contractType, certificate,
                firstname, lastname, phone, validTo, upgrade, serialNumber, contractId, contractIdHex, push)
                -> listener.accept(new Object[]{errorCode, firstname, contractId})));
        // The test expects error code -1, and the contract id must equal the certificate serial
        // number written in decimal.
        assertEquals(-1, contract[0]);
        assertEquals("Erika", contract[1]);
        assertEquals(env.account.certificate.getSerialNumber().toString(10), contract[2]);

        // Both status tasks report 1 before the account status is changed.
        assertEquals(1, (int) StandIn.<Integer>await(listener -> new GetCertificateStatusTask(env.context, listener::accept)));
        assertEquals(1, (int) StandIn.<Integer>await(listener -> new StatusVDACompOnlineTask(env.context, listener::accept)));
        // Setting the account status on the server alone moves the certificate status from 1 to 3,
        // so the task must ask the server again rather than reuse the earlier result.
        env.account.status = 8;
        assertEquals(3, (int) StandIn.<Integer>await(listener -> new GetCertificateStatusTask(env.context, listener::accept)));
    }

    /**
     * Password reset: start confirmed with the second-factor key, the letter with the one-time
     * password sent, the one-time password entered and confirmed, the new password set.
     */
    @Test
    public void passwordResetByLetter() throws Exception {
        // The session from this first status read is reused by every later step, and the status
        // must read 0 before the reset starts.
        PwdResetStatusResponse status = resetStatus();
        assertEquals(0, status.getPwdResetStatus());
        String session = status.getSession();
        PwdResetStartResponse start = StandIn.await(listener -> new PwdResetStartTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept, session));
        assertTrue(start.wasSuccessful());
        // The TAN created by the start is signed before the post-finish step, keeping the step
        // order of the reset.
        confirmTheOnlyTan();
        PwdResetPostFinishSigResponse signed = StandIn.await(listener -> new PwdResetPostFinishSigTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, session));
        assertTrue(signed.wasSuccessful());
        PwdResetSendPostTanResponse letter = StandIn.await(listener -> new PwdResetSendPostTanTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, session, true));
        assertTrue(letter.wasSuccessful());
        assertNotNull(letter.getTrackingLink());

        // After the letter is sent, the status reads 10.
        assertEquals(10, resetStatus().getPwdResetStatus());
        // A wrong OTP is refused with an error message, and the account's postal OTP is then
        // accepted in the same session, so a failed try does not end the session.
        PwdResetEnterOtpResponse wrongOtp = enterOtp(session, "00000000");
        assertFalse(wrongOtp.wasSuccessful());
        assertNotNull(wrongOtp.getErrorMessage());
        assertTrue(enterOtp(session, env.account.postalOtp).wasSuccessful());
        // A second confirmation follows the OTP, again with exactly one TAN open.
        confirmTheOnlyTan();
        // The new password is sent together with the postal OTP, and the reply's polling id must
        // reach finished before the reset is closed.
        PwdResetSetPwdResponse changed = StandIn.await(listener -> new PwdResetSetPwdTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, session, "NeuesPasswort2", env.account.postalOtp));
        assertTrue(changed.wasSuccessful());
        SL2PollingResponse polling = StandIn.await(listener -> new SL2PollingTask(StandIn.SERVER, env.context, listener::accept,
                changed.getPollingId()));
        assertTrue(polling.isFinished());
        // Status 100 and the password stored on the account show that the new password reached the
        // server.
        PwdResetFinishedResponse finished = StandIn.await(listener -> new PwdResetFinishedTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, session));
        assertEquals(100, finished.getPwdResetStatus());
        assertEquals("NeuesPasswort2", env.account.password);
    }

    @Test
    public void deleteAllLibraryDataRemovesTheAppTokenOnTheServer() throws Exception {
        // The deletion completes later, so the test waits up to 30 seconds for the local app token
        // to become empty before it checks the server.
        MobSigLibraryInfo.deleteAllLibraryDataWithoutConfirmation(env.context);
        Web.await(() -> PreferenceData.getAppToken(env.context).isEmpty(), 30_000);
        // The token saved in setUp is used here because the local copy is now empty.
        assertNull(env.server.registration(appToken));
        assertFalse(PreferenceData.isActivated(env.context));
    }

    @Test
    public void pushIdSetAndPushDisabledAndEnabled() throws Exception {
        // The server receives the push id only after setPushId returns, so the test waits on the
        // server's record.
        MobSigLibraryInfo.setPushId(env.context, "push-4711");
        Web.await(() -> "push-4711".equals(env.server.registration(appToken).pushId), 30_000);
        // Disabling reports an Integer (-1) through PushActivityTask, while enabling reports a
        // Boolean through EnablePushTask.
        assertEquals(-1, (int) StandIn.<Integer>await(listener -> new PushActivityTask(env.context, listener::accept, false)));
        assertFalse(env.server.registration(appToken).pushEnabled);
        assertTrue(StandIn.<Boolean>await(listener -> new EnablePushTask(env.context, listener::accept, true)));
        assertTrue(env.server.registration(appToken).pushEnabled);
    }

    /**
     * Reads the reset status with the fixed argument 1 and fails the test unless the read
     * succeeded, so callers only ever receive successful replies.
     */
    private PwdResetStatusResponse resetStatus() throws Exception {
        PwdResetStatusResponse status = StandIn.await(listener -> new PwdResetGetStatusTask(StandIn.SERVER, StandIn.API_KEY,
                env.context, listener::accept, 1));
        assertTrue(status.wasSuccessful());
        return status;
    }

    /**
     * Sends one OTP try in the given session and returns the reply unchecked, so the caller can
     * test both refusal and success.
     */
    private PwdResetEnterOtpResponse enterOtp(String session, String otp) throws Exception {
        return StandIn.await(listener -> new PwdResetEnterOtpTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept, session, otp));
    }

    /** As the password-reset screens do: the one TAN of the list, signed with the fingerprint. */
    private void confirmTheOnlyTan() throws Exception {
        // Fails unless exactly one TAN is open, so the signature always goes to the TAN created by
        // the reset step just before.
        TANResponse list = StandIn.await(listener -> new GetTanTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
        assertEquals(1, list.getTanData().size());
        TANData tan = list.getTanData().get(0);
        // The signature covers the TAN's reference value and nonce, and it is submitted with the
        // TAN list's session id, not the reset session.
        String signature = StandIn.sign(tan.getReferenceValue(), tan.getNonceToSign());
        assertEquals(Status.OK, StandIn.await(listener -> new SubmitSignatureTask(StandIn.SERVER, StandIn.API_KEY, env.context,
                listener::accept, tan.getTan(), signature, list.sessionId)));
    }
}
