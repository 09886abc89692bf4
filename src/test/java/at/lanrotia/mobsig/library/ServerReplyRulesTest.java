/*
 * Checks how the library treats server replies on its two channels: it refuses signed replies that
 * were altered or that lack their code, and it carries signed and encrypted commands both ways on
 * the JSON channel. The first test subclasses SignatureServer and reads the shared forge array as
 * a switch that the test flips between requests, so one server gives genuine, altered and
 * code-less replies in turn. Each test builds its own StandIn, and tearDown stops whichever one
 * was made.
 */
package at.lanrotia.mobsig.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.JsonComResponse;
import at.lanrotia.mobsig.library.dataClasses.JsonCommands.BaseCommand;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.JsonComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SignatureServer;

@RunWith(RobolectricTestRunner.class)
public class ServerReplyRulesTest {
    /**
     * Built inside each test because the first test needs a custom server.
     */
    private StandIn env;

    @After
    public void tearDown() {
        env.stop();
    }

    /**
     * A reply whose content was changed after signing is refused, and the stored session key stays;
     * so is a signed reply without its code.
     */
    @Test
    public void replyWhoseSignatureDoesNotVerifyIsRejected() throws Exception {
        // A one-element array so the anonymous server can read a value the test changes: 0 for
        // genuine, 1 for content swapped after signing, 2 for the code removed before signing.
        int[] forge = {0};
        env = new StandIn(new SignatureServer() {
            @Override
            protected String signed(String inner) throws Exception {
                // In mode 2 the code attribute is removed before signing, so the signature is
                // valid but the reply has no code.
                String genuine = super.signed(forge[0] == 2 ? inner.replace(" code=\"0\"", "") : inner);
                // The altered content adds an attribute next to the code and is Base64 encoded
                // like the original payload.
                String changed = Base64.getEncoder().encodeToString(inner.replace("code=\"0\"", "code=\"0\" x=\"1\"")
                        .getBytes(StandardCharsets.UTF_8));
                // In mode 1 the payload inside b64Response is replaced after signing, so the
                // content no longer matches its signature.
                return forge[0] == 1 ? genuine.replaceFirst("<b64Response>[^<]*<", "<b64Response>" + changed + "<") : genuine;
            }
        });
        assertEquals(Status.OK, env.activate().getStatus());
        String key = PreferenceData.getAeskeySave(env.context);
        TANResponse genuine = StandIn.await(listener -> new GetTanTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
        // A genuine reply is accepted first, which shows the channel works before any forging
        // starts.
        assertEquals(TANResponseStatus.OK, genuine.getStatus());

        key = PreferenceData.getAeskeySave(env.context);
        forge[0] = 1;
        TANResponse forged = StandIn.await(listener -> new GetTanTask(StandIn.SERVER, StandIn.API_KEY, env.context, listener::accept));
        // The forged reply gives FATAL, and the stored AES key is still the one read before the
        // request.
        assertEquals(TANResponseStatus.FATAL, forged.getStatus());
        assertEquals(key, PreferenceData.getAeskeySave(env.context));

        forge[0] = 0;
        // Activating again in mode 0 gives a working setup before the code-less reply is tested on
        // setMessageKeys.
        assertEquals(Status.OK, env.activate().getStatus());
        assertTrue(KeystoreUtil.generateJsonKeys(env.context));
        forge[0] = 2;
        // With the code removed, setMessageKeys returns false even though the signature verifies.
        assertFalse(ComUtil.setMessageKeys(StandIn.SERVER, StandIn.API_KEY, env.context,
                KeystoreUtil.getCsrAsPem(KeystoreUtil.JSON_SIGNATURE_KEY), KeystoreUtil.getCsrAsPem(KeystoreUtil.JSON_ENCRYPTION_KEY)));
    }

    /**
     * The JSON channel as the test screen uses it: JSON keys registered over the AES channel, then a
     * signed and encrypted command answered with a signed and encrypted reply.
     */
    @Test
    public void jsonCommandRoundTripsSignedAndEncryptedBothWays() throws Exception {
        env = new StandIn();
        env.activate();
        assertTrue(KeystoreUtil.generateJsonKeys(env.context));
        // The JSON keys are generated and their CSRs registered before any command is sent.
        assertTrue(ComUtil.setMessageKeys(StandIn.SERVER, StandIn.API_KEY, env.context,
                KeystoreUtil.getCsrAsPem(KeystoreUtil.JSON_SIGNATURE_KEY), KeystoreUtil.getCsrAsPem(KeystoreUtil.JSON_ENCRYPTION_KEY)));

        // Each request has a fresh ECDH secret; about half of them have a leading zero bit or byte.
        for (int i = 0; i < 16; i++) {
            // A new command is built on each pass, and every reply must succeed and carry the
            // account's surname.
            BaseCommand command = new BaseCommand(env.context, StandIn.API_KEY);
            command.commandName = "SignatorInfo";
            JsonComResponse response = JsonComUtil.sendToServer(env.context, StandIn.SERVER, command);
            assertTrue(response.success);
            assertEquals("Musterfrau", new JSONObject(response.response).getString("surname"));
        }
    }
}
