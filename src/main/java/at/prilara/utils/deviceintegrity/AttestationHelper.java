/*
 * Checks the device's verified-boot state through Android hardware key attestation. createKey
 * generates an EC signing key in the AndroidKeyStore under the alias "attestation" with an
 * attestation challenge. getBootState then reads that alias's certificate chain and parses the key
 * description extension of the leaf certificate with Bouncy Castle. It maps the boot-state value
 * found there to a BootState. The alias is the only state the two methods share, so getBootState
 * reports NOT_ATTESTED until createKey has succeeded at least once on the device.
 */
package at.prilara.utils.deviceintegrity;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttestationHelper {

    public static final Logger logger = LoggerFactory.getLogger(AttestationHelper.class);

    /**
     * Levels 0 to 3 are matched against the numeric boot state read from the certificate. OTHER
     * (-1) also catches every value toNonNegativeInt rejects. NOT_ATTESTED (-2) is never matched
     * by the lookup loop and only comes from explicit returns.
     */
    public enum BootState {
        VERIFIED(0),
        SELF_SIGNED(1),
        UNVERIFIED(2),
        FAILED(3),
        OTHER(-1),
        NOT_ATTESTED(-2);

        public final int level;

        BootState(int level) {
            this.level = level;
        }
    }

    /**
     * Returns true only when a key pair was generated. Below API level N (24) it returns false
     * without touching the keystore, since attestation challenges need N. Any exception is logged
     * and mapped to false.
     */
    public boolean createKey() {
        try {
            String keystoreAlias = "attestation";

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keystoreAlias,
                    KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setKeySize(256);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                byte[] challenge = "random".getBytes();
                // Setting a challenge is what makes the keystore attach an attestation certificate
                // chain to the generated key.
                builder.setAttestationChallenge(challenge);

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                kpg.initialize(builder.build());
                kpg.generateKeyPair();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.warn("createKey: Creation of attestation key failed", e);
            return false;
        }
    }

    /**
     * Narrows a BigInteger to int and returns -1 for anything negative or above Integer.MAX_VALUE,
     * so such values end up as BootState.OTHER. For example, 2 gives 2, while 2^31 or -5 give -1.
     */
    public static int toNonNegativeInt(BigInteger bigInteger) {
        if (bigInteger.compareTo(BigInteger.valueOf((long) Integer.MAX_VALUE)) > 0 || bigInteger.compareTo(BigInteger.ZERO) < 0) {
            return -1;
        }
        return bigInteger.intValue();
    }

    /**
     * Walks from the leaf certificate to its key description, then to the eighth element's tagged
     * entries, then to the entry tagged 704. That entry's sequence holds a lock flag at index 1
     * and a boot-state enumeration at index 2. A missing certificate, extension, parse result or
     * tagged entry yields NOT_ATTESTED. An unlocked flag yields UNVERIFIED whatever the
     * enumeration says.
     */
    public BootState getBootState() {
        X509Certificate certificate = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            Certificate[] certChain = keyStore.getCertificateChain("attestation");
            // Any keystore failure leaves certificate null, which is reported as NOT_ATTESTED
            // below. This includes an absent alias, whose chain lookup returns null and so fails
            // on indexing.
            certificate = (X509Certificate) certChain[0];
        } catch (Exception ignored) {
        }

        if(certificate == null)
            return BootState.NOT_ATTESTED;

        final String KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17";
        byte[] attestationExtensionBytes = certificate.getExtensionValue(KEY_DESCRIPTION_OID);
        ASN1Sequence sequence = null;
        if(attestationExtensionBytes != null && attestationExtensionBytes.length != 0) {
            // getExtensionValue returns the extension wrapped in a DER OCTET STRING. It is
            // unwrapped once here, and the inner octets are parsed again to get the key
            // description SEQUENCE.
            try (ASN1InputStream asn1InputStream = new ASN1InputStream(attestationExtensionBytes)) {
                ASN1OctetString asn1OctetString = (ASN1OctetString) asn1InputStream.readObject();
                byte[] octets = asn1OctetString.getOctets();
                try (ASN1InputStream asn1InputStream2 = new ASN1InputStream(octets)) {
                    sequence = (ASN1Sequence) asn1InputStream2.readObject();
                }
            } catch (IOException ex) {
            }
        }

        if(sequence == null)
            return BootState.NOT_ATTESTED;

        final int BOOT_STATE_TAG_NUM = 704;
        // Index 7 is read as a sequence of tagged entries; only an empty sequence counts as not
        // attested at this point.
        ASN1Encodable[] keyDescriptionSequenceEntries = ((ASN1Sequence) sequence.getObjectAt(7)).toArray();
        if(keyDescriptionSequenceEntries.length <= 0)
            return BootState.NOT_ATTESTED;

        ASN1Primitive rootOfTrust = null;
        for(ASN1Encodable entry : keyDescriptionSequenceEntries) {
            ASN1TaggedObject taggedObject = (ASN1TaggedObject) entry;
            // Only the first entry carrying tag 704 is used.
            if(taggedObject.getTagNo() == BOOT_STATE_TAG_NUM) {
                rootOfTrust = taggedObject.getObject();
                break;
            }
        }

        if(rootOfTrust == null)
            return BootState.NOT_ATTESTED;

        BootState state;
        if(rootOfTrust instanceof ASN1Sequence) {
            ASN1Sequence rootOfTrustSequence = (ASN1Sequence) rootOfTrust;
            boolean isLocked = ((ASN1Boolean)rootOfTrustSequence.getObjectAt(1)).isTrue();
            if(isLocked) {
                ASN1Enumerated bootStateEnumerated = (ASN1Enumerated) rootOfTrustSequence.getObjectAt(2);
                int bootState;
                // A null element is mapped to -1 and so reported as OTHER.
                if(bootStateEnumerated == null) {
                    bootState = -1;
                } else {
                    if (((Object) bootStateEnumerated) instanceof ASN1Integer) {
                        ASN1Integer asn1Integer = (ASN1Integer) (Object) bootStateEnumerated;
                        bootState = toNonNegativeInt(asn1Integer.getValue());
                    } else {
                        bootState = toNonNegativeInt(bootStateEnumerated.getValue());
                    }
                }

                // Matches by level. For example, an enumeration of 1 returns SELF_SIGNED, 7
                // matches nothing and becomes OTHER, and a rejected value of -1 also matches
                // OTHER.
                for (BootState value : BootState.values()) {
                    if (bootState == value.level) {
                        return value;
                    }
                }
                state = BootState.OTHER;
            } else {
                state = BootState.UNVERIFIED;
            }
        } else {
            state = BootState.NOT_ATTESTED;
        }
        return state;
    }
}
