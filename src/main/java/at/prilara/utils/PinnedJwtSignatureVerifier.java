/*
 * Verifies JWS signatures against EC public keys pinned in an XML resource and grouped by a
 * purpose string. The constructor reads the resource once and fills keyMap, mapping each purpose
 * to the PEM keys listed for it. verify then tries each key for the requested purpose and returns
 * on the first one that validates. It throws SignatureVerificationException when no keys exist for
 * the purpose or when none of them matches.
 */
package at.prilara.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import at.prilara.common.exception.internal.SignatureVerificationException;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.ECKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PinnedJwtSignatureVerifier implements JwtSignatureVerifier {
    public final static Logger LOGGER = LoggerFactory.getLogger(PinnedJwtSignatureVerifier.class);
    /**
     * Keys from repeated public-key elements with the same purpose accumulate in one list, in
     * document order.
     */
    public final HashMap<String, List<String>> keyMap = new HashMap<>();

    public PinnedJwtSignatureVerifier(Context context, int resource) throws IOException, XmlPullParserException {
        try (XmlResourceParser parser = context.getResources().getXml(resource)) {
            parseXml(parser);
        }
    }

    @Override
    public void verify(String keyId, JWSObject jws) throws SignatureVerificationException {
        List<String> publicKeys = keyMap.get(keyId);
        if (publicKeys != null && !publicKeys.isEmpty()) {
            for (String pemKey : publicKeys) {
                try {
                    // A key that does not parse as an EC PEM key, or whose verification throws, is
                    // skipped just like a key that does not match.
                    ECKey verificationKey = (ECKey) ECKey.parseFromPEMEncodedObjects(pemKey);
                    final var verifier = new ECDSAVerifier(verificationKey);
                    if (jws.verify(verifier)) {
                        return;
                    }
                } catch (Throwable e) {
                    // try the next pinned key
                }
            }
        } else {
            LOGGER.error("Public key not defined for " + keyId);
            throw new SignatureVerificationException("Public key not defined");
        }
        // Reached only after every pinned key for the purpose has been tried without success.
        LOGGER.error("Signature verification failed, no matching public key found");
        throw new SignatureVerificationException("Signature verification failed");
    }

    public final void parseXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        // keyId and readText carry the purpose from a public-key start tag to the text event that
        // follows it. Both are reset once that text is stored.
        String keyId = "";
        boolean readText = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;

            name = parser.getName();

            // Text events are handled before the switch. Only the first text event after a
            // qualifying start tag is taken, so public-key purpose="jwt" wrapping a PEM block
            // stores the trimmed PEM under "jwt".
            if (eventType == XmlPullParser.TEXT) {
                if (readText) {
                    final String key = parser.getText().trim();
                    if (keyMap.get(keyId) == null) {
                        keyMap.put(keyId, new ArrayList<>());
                    }
                    keyMap.get(keyId).add(key);
                    readText = false;
                    keyId = "";
                }
                eventType = parser.next();
                continue;
            }

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("public-key")) {
                        if (parser.getAttributeCount() > 0) {
                            // Only the first attribute is checked, so purpose must be listed
                            // first. A public-key tag without it is ignored, and its text is not
                            // stored.
                            if (parser.getAttributeName(0).equals("purpose")) {
                                keyId = parser.getAttributeValue(0);
                                readText = true;
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
    }
}
