/*
 * Wraps the Android Keystore (provider AndroidKeyStore) to create, check, use and delete the app's
 * RSA and EC key pairs under fixed aliases. Key creation branches on the running API level: from
 * Android M it builds KeyGenParameterSpec objects, from Jelly Bean MR2 it falls back to the older
 * KeyPairGeneratorSpec, and below that it creates nothing. createRsaKey and generateKeyPair first
 * delete any entry already under the alias, so a call replaces the key rather than adding a second
 * one. Methods that read the keystore each get and load a fresh KeyStore instance, so no keystore
 * state is kept between calls. Failures are generally logged and turned into a null or false
 * result rather than thrown; generateKeyPair instead wraps generator errors in
 * KeyStoreServiceException.
 */
package at.lanrotia.mobsig.library.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.used.KeyStoreServiceException;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * Static helper with no instance state; the only static fields are constants and the logger, so
 * calls don't depend on each other except through what is stored in the keystore.
 */
public class KeystoreUtil {

    /**
     * Provider name passed to KeyStore.getInstance and to the KeyPairGenerator and KeyFactory
     * lookups, so the keys created and read here live in the Android Keystore.
     */
    public static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    /**
     * PEM label used by getCsrAsPem, which yields BEGIN CERTIFICATE REQUEST and END CERTIFICATE
     * REQUEST lines around the base64 request.
     */
    public static final String CSR_HEADER = "CERTIFICATE REQUEST";

    /**
     * Bitwise OR of the four purpose flags; createRsaKeyAndroidM grants all of them, so one RSA
     * key can encrypt, decrypt, sign and verify.
     */
    private static final int ALL_PURPOSES = KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT |
            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY;
    /**
     * Aliases for the stored key pairs; clear() deletes these five.
     */
    public static final String TEST_KEY = "TestKey";
    public static final String SECOND_FACTOR_KEY = "SecondFactorKey";
    public static final String JSON_SIGNATURE_KEY = "JsonSignatureKey";
    public static final String JSON_ENCRYPTION_KEY = "JsonEncryptionKey";
    public static final String MESSAGE_SIGNING_KEY = "MessageSigningKey";
    public static final String RSA_OEAP_256 = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    public static final String RSA_OEAP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    /**
     * Default transformation of the two-argument encryptWithKeystore and decryptWithKeystore
     * overloads, so data encrypted by one decrypts with the other.
     */
    public static final String RSA_ECB_PKCS1PADDING = "RSA/ECB/PKCS1Padding";

    /**
     * Creates an RSA pair through initKeyStore, the KeyPairGeneratorSpec path, without deleting an
     * existing entry first; returns false when hasKeyStore rejects the device or generation fails.
     */
    public static boolean generateMessageKey(Context context) {
        return initKeyStore("myKey", context);
    }

    /**
     * Replaces the message signing key; see createRsaKey for how the API level picks the
     * generation path.
     */
    public static boolean generateMessageSigningKey(Context context) {
        return createRsaKey(MESSAGE_SIGNING_KEY, context);
    }

    /**
     * 2048-bit RSA key that requires user authentication on M and later unless test mode is on;
     * the -1 timeout goes to setUserAuthenticationValidityDurationSeconds, which on the platform
     * means authentication is needed for each use.
     */
    public static KeyPair generateSecondFactorKeypair(Context context) throws KeyStoreServiceException {
        return generateKeyPair(SECOND_FACTOR_KEY, context, 2048, KeyProperties.KEY_ALGORITHM_RSA,
                true, -1);
    }

    public static boolean hasSecondFactorKey() {
        return hasKeyForAlias(SECOND_FACTOR_KEY);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreUtil.class);

    /**
     * Creates the signing key, then the encryption key; if the first fails the second is not
     * attempted, and if only the second fails the new signing key stays in place.
     */
    public static boolean generateJsonKeys(Context context) {
        if (!createRsaKey(JSON_SIGNATURE_KEY, context)) return false;
        if (!createRsaKey(JSON_ENCRYPTION_KEY, context)) return false;
        return true;
    }

    /**
     * True only when both JSON aliases exist; only the alias is checked, not the key's type or
     * usability.
     */
    public static boolean hasJsonKeys() {
        if (!hasJsonSigKey())
            return false;
        if (!hasJsonEncKey())
            return false;
        return true;
    }

    public static boolean hasJsonSigKey() {
        return hasKeyForAlias(JSON_SIGNATURE_KEY);
    }

    public static boolean hasJsonEncKey() {
        return hasKeyForAlias(JSON_ENCRYPTION_KEY);
    }

    /**
     * Deletes each alias in turn; deleteKeyPair logs and swallows errors, so a failure on one
     * alias doesn't stop the rest.
     */
    public static void clear() {
        LOGGER.warn("DELETE ALL KEYS IN KEYSTORE");
        deleteKeyPair(MESSAGE_SIGNING_KEY);
        deleteKeyPair(SECOND_FACTOR_KEY);
        deleteKeyPair(TEST_KEY);
        deleteKeyPair(JSON_SIGNATURE_KEY);
        deleteKeyPair(JSON_ENCRYPTION_KEY);
    }

    /**
     * Returns EC or RSA from the private key's algorithm name, and null for any other algorithm,
     * for a missing alias (getKey gives null, getAlgorithm then throws and the catch absorbs it)
     * or for keystore errors.
     */
    public static KeyType getKeyType(String alias) {
        KeyType keyType = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeystoreUtil.KEYSTORE_PROVIDER);
            keyStore.load(null);
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
            if (key.getAlgorithm().equals("EC")) {
                keyType = KeyType.EC;
            } else if (key.getAlgorithm().equals("RSA")) {
                keyType = KeyType.RSA;
            } else {
                LOGGER.error("Unsupported key algorithm" + key.getAlgorithm());
            }
        } catch (Exception e) {
            LOGGER.error("exception KeyType", e);
        }
        return keyType;
    }

    /**
     * Creates an RSA key for alias after removing any old entry. Example: on API 23 it calls
     * createRsaKeyAndroidM; on API 18 to 22 it calls initKeyStore, which also needs hasKeyStore to
     * pass; on API 17 it logs and returns false, and by then the old entry has already been
     * deleted.
     */
    private static boolean createRsaKey(String alias, Context context) {
        // delete old keys
        if (hasKeyForAlias(alias)) {
            LOGGER.info("delete old keypair for " + alias);
            deleteKeyPair(alias);
        }
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = createRsaKeyAndroidM(alias);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ret = initKeyStore(alias, context);
        } else {
            LOGGER.error("Can't create a key below JELLY_BEAN_MR2");
            ret = false;
        }
        return ret;
    }

    /**
     *
     * @param alias alias
     * @param context context
     * @param keySize keysize
     * @param keyType keyType
     * @return keyPair
     */
    public static KeyPair generateKeyPair(String alias, Context context, int keySize, String keyType,
                                          boolean biometricSig, int timeoutSeconds) throws KeyStoreServiceException {
        KeyPair keyPair;
        try {
            LOGGER.debug(String.format("generateKeyPair: %s, %d, %s", alias, keySize, keyType));
            // keyType must equal KEY_ALGORITHM_EC or KEY_ALGORITHM_RSA; any other value, including
            // null, fails both Objects.equals checks and throws before the old key is touched.
            if(!Objects.equals(keyType, KeyProperties.KEY_ALGORITHM_EC) &&
                    !Objects.equals(keyType, KeyProperties.KEY_ALGORITHM_RSA))
                throw new KeyStoreServiceException("KeyType");

            // delete old keys
            if (hasKeyForAlias(alias)) {
                LOGGER.info("delete old keypair for " + alias);
                deleteKeyPair(alias);
            }
            // Test mode overrides the caller: biometricSig is ignored and the key is created
            // without user authentication.
            boolean biometricAuthentication = biometricSig;
            if(PreferenceData.getTestMode(context)) {
                LOGGER.warn("disable biometric user authentication for test mode");
                biometricAuthentication = false;
            }

            // try create keys
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                keyPair = generateKeyPairAfterM(alias, keySize, keyType, biometricAuthentication, timeoutSeconds);
            else
                keyPair = generateKeyPairBeforeM(alias, context, keySize, keyType);
        } catch (NoSuchProviderException | InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            // Only these three checked generator exceptions are wrapped; runtime exceptions leave
            // this method unwrapped.
            LOGGER.error("generateKeyPair: error", e);
            throw new KeyStoreServiceException(e);
        }

        return keyPair;
    }


    /**
     * Generates with the deprecated KeyPairGeneratorSpec, hence the suppression. Runs only when
     * hasKeyStore passes; the returned pair is discarded because the keystore keeps it under
     * alias. No key type or size is set, so the spec's RSA defaults apply, with subject CN=test1
     * and serial number 1.
     */
    @SuppressWarnings("deprecation")
    public static boolean initKeyStore(String alias, Context context) {
        boolean ret = true;
        if (hasKeyStore(context)) {
            X500Principal subject = new X500Principal("CN=test1");
            LOGGER.debug("initialize key store");
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER);
                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setStartDate(DateUtil.getNotBefore())
                        .setEndDate(DateUtil.getNotAfter())
                        .setSerialNumber(BigInteger.ONE)
                        .setSubject(subject);
                // Outside test mode the spec asks for the entry to be stored encrypted; test mode
                // leaves that flag off.
                if (PreferenceData.getTestMode(context)) {
                    LOGGER.warn("disable setEncryptionRequired()  for test mode");
                } else {
                    builder = builder.setEncryptionRequired();
                }
                AlgorithmParameterSpec spec = builder.build();
                kpg.initialize(spec);
                kpg.generateKeyPair();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                ret = false;
            }
        } else {
            ret = false;
        }
        LOGGER.debug("initialize key store success = " + ret);
        return ret;
    }

    /**
     * Same spec as initKeyStore but with the caller's key type and size and a subject of CN=alias;
     * for example alias SecondFactorKey gives CN=SecondFactorKey. It doesn't consult hasKeyStore,
     * and its generator exceptions reach generateKeyPair, which wraps them. biometricSig and the
     * timeout are not passed in, so keys made on this path never require user authentication.
     */
    @SuppressWarnings("deprecation")
    private static KeyPair generateKeyPairBeforeM(String alias, Context context, int keySize, String keyType)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        LOGGER.debug(String.format("generateKeyPairBeforeM: %s, %d, %s", alias, keySize, keyType));
        X500Principal principal = new X500Principal("CN=" + alias);
        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setStartDate(DateUtil.getNotBefore())
                .setEndDate(DateUtil.getNotAfter())
                .setSerialNumber(BigInteger.ONE)
                .setSubject(principal)
                .setKeyType(keyType)
                .setKeySize(keySize);
        if (PreferenceData.getTestMode(context)) {
            LOGGER.warn("disable setEncryptionRequired()  for test mode");
        } else {
            builder = builder.setEncryptionRequired();
        }
        AlgorithmParameterSpec spec = builder.build();
        KeyPairGenerator gen = KeyPairGenerator.getInstance(keyType, KEYSTORE_PROVIDER);
        gen.initialize(spec);
        return gen.generateKeyPair();
    }

    /**
     * Builds a key with only sign and verify purposes, so it can't be used by encryptWithKeystore
     * or decryptWithKeystore. SHA-256, SHA-1 and no digest are allowed; the SHA256withRSA and
     * SHA256withECDSA signatures made by sign need the SHA-256 digest. Generator exceptions
     * propagate to generateKeyPair.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static KeyPair generateKeyPairAfterM(String alias, int keySize, String keyType, boolean biometricSig, int timeoutSeconds)
            throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        LOGGER.debug(String.format("generateKeyPairAfterM: %s, %d, %s", alias, keySize, keyType));
        X500Principal principal = new X500Principal("CN=" + alias);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_NONE)
                .setKeySize(keySize)
                .setCertificateNotBefore(DateUtil.getNotBefore())
                .setCertificateNotAfter(DateUtil.getNotAfter())
                .setCertificateSubject(principal);

        // Only RSA keys get signature paddings, PKCS#1 and PSS; EC signing takes no padding.
        if(Objects.equals(keyType, KeyProperties.KEY_ALGORITHM_RSA)) {
            builder = builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS);
        }
        // With biometricSig set the key is usable only after user authentication, and
        // timeoutSeconds sets how long one authentication stays valid.
        if(biometricSig) {
            builder = builder.setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(timeoutSeconds);
        }

        KeyPairGenerator gen = KeyPairGenerator.getInstance(keyType, KeystoreUtil.KEYSTORE_PROVIDER);
        gen.initialize(builder.build());
        return gen.generateKeyPair();
    }

    /**
     * 2048-bit RSA key with all four purposes, PKCS#1 encryption and signature padding and only
     * the SHA-256 digest, with subject CN=test1 and serial number 1. Any generator failure is
     * logged and returns false, so callers learn only whether the key was made.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean createRsaKeyAndroidM(String alias) {
        boolean ret = true;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, KeystoreUtil.KEYSTORE_PROVIDER);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, ALL_PURPOSES)
                    .setKeySize(2048)
                    .setCertificateSubject(new X500Principal("CN=test1"))
                    .setCertificateSerialNumber(BigInteger.valueOf(1))
                    .setCertificateNotBefore(DateUtil.getNotBefore())
                    .setCertificateNotAfter(DateUtil.getNotAfter())
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC, KeyProperties.BLOCK_MODE_CTR,
                            KeyProperties.BLOCK_MODE_ECB, KeyProperties.BLOCK_MODE_GCM)
                    .build();
            generator.initialize(spec);
            generator.generateKeyPair();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            ret = false;
        }
        return ret;
    }

    /**
     * Gate used by initKeyStore. The checks run in this order and the first match decides:
     * BlackBerry, then API below Jelly Bean MR2, then a required app PIN from the user preferences
     * each give false; otherwise true.
     */
    public static boolean hasKeyStore(Context context) {
        boolean ret = true;
        if (SystemInfo.isBlackberry()) {
            LOGGER.debug("hasKeyStore isBlackberry");
            ret = false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LOGGER.debug("hasKeyStore version < JELLY_BEAN_MR2");
            ret = false;
        } else if (UserPreferences.isAppPinNeeded(context)) {
            LOGGER.debug("hasKeyStore UserPreferences.isAppPinNeeded()");
            ret = false;
        }
        LOGGER.debug("hasKeyStore returns " + ret);
        return ret;
    }

    /**
     * Loads the private key by alias and signs through sign with SHA-256. A missing alias gives a
     * null key, which sign rejects when it calls getAlgorithm, so the result is null; keystore
     * errors and unsupported algorithms also give null.
     */
    public static byte[] signWithKey(String alias, byte[] dataToSign) {
        byte[] signature = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            signature = sign(privateKey, dataToSign);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return signature;
    }

    /**
     * Same check as insideSecureHardWare but starting from an alias: reads KeyInfo through a
     * KeyFactory from the AndroidKeyStore provider. Gives false for a missing alias, for a key
     * outside secure hardware and on any error.
     */
    public static boolean isAliasHardwareBased(String alias) {
        boolean ret = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), KEYSTORE_PROVIDER);
            KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
            ret = keyInfo.isInsideSecureHardware();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Turns the DER request from getCsr into PEM text; null when getCsr returns null or writing
     * fails. Example: the result starts with -----BEGIN CERTIFICATE REQUEST----- and ends with the
     * matching END line.
     */
    public static String getCsrAsPem(String alias) {
        String ret = null;
        byte[] csr = getCsr(alias);
        if (csr != null) {
            StringWriter writer = new StringWriter();
            PemWriter pemWriter;
            try {
                pemWriter = new PemWriter(writer);
                PemObject pemObject = new PemObject(CSR_HEADER, csr);
                pemWriter.writeObject(pemObject);
                pemWriter.flush();
                pemWriter.close();
                // The StringWriter is read only after the PemWriter has flushed and closed, so the
                // text includes the END line.
                ret = writer.toString();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return ret;
    }


    /**
     * Finds an RSA transformation that works with a keystore key: it recreates TEST_KEY, tries
     * each transformation in the listed order as an encrypt and decrypt round trip, returns the
     * first one where both steps give non-null results, then deletes TEST_KEY. The decrypted bytes
     * are not compared with testBuffer. Returns null below M, when none succeed or on an
     * exception.
     */
    public static String TestRSAEncryption(Context context) {
        // 32 bytes fit every padding in the list with a 2048-bit key; OAEP with SHA-512, the
        // tightest, allows up to 126 bytes.
        byte[] testBuffer = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
                0x08, 0x09, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15,
                0x16, 0x17, 0x18, 0x19, 0x20, 0x21, 0x22, 0x23,
                0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x30, 0x31};
        String[] algorithms = {
                "RSA/ECB/PKCS1Padding",
                "RSA/ECB/OAEPPadding",
                "RSA/ECB/OAEPWithSHA-1AndMGF1Padding",
                "RSA/ECB/OAEPWithSHA-224AndMGF1Padding",
                "RSA/ECB/OAEPWithSHA-256AndMGF1Padding",
                "RSA/ECB/OAEPWithSHA-384AndMGF1Padding",
                "RSA/ECB/OAEPWithSHA-512AndMGF1Padding",
                "RSA/ECB/NoPadding"
        };
        String ret = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LOGGER.warn("Algorithm test not supported because sdk version too low");
            return ret;
        }
        try {
            // Deleting first clears a TEST_KEY left by an earlier run or by hasSecureHardware; if
            // createRsaKey then fails, every transformation fails and null is returned.
            deleteKeyPair(TEST_KEY);
            createRsaKey(TEST_KEY, context);
            for (String algorithm : algorithms) {
                byte[] encrypt = encryptWithKeystore(TEST_KEY, testBuffer, algorithm);
                boolean encryptRet = (encrypt != null);
                // decryptWithKeystore returns null for null input, so a failed encryption also
                // counts as a failed decryption without using the keystore.
                byte[] decrypt = decryptWithKeystore(TEST_KEY, encrypt, algorithm);
                boolean decryptRet = (decrypt != null);
                if (encryptRet && decryptRet) {
                    LOGGER.debug("Algorithm " + algorithm + " is supported");
                    ret = algorithm;
                    break;
                } else {
                    LOGGER.warn("Algorithm " + algorithm + " not supported");
                }
            }
            // Reached only without an exception; on the exception path TEST_KEY stays until a
            // later call deletes it.
            deleteKeyPair(TEST_KEY);
        } catch (Exception e) {
            LOGGER.debug("Exception", e);
        }
        return ret;
    }

    /**
     * checks if keystore has secure hardware
     *
     * @return true if secure hardware or false else
     */
    public static boolean hasSecureHardware(Context context) {
        // From M on, creates a 2048-bit RSA TEST_KEY without user authentication, checks whether
        // it sits in secure hardware and deletes it. Below M it returns false without creating
        // anything, since KeyInfo is only available from M; any exception also gives false.
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyPair kp = KeystoreUtil.generateKeyPair(TEST_KEY, context, 2048, KeyProperties.KEY_ALGORITHM_RSA, false, -1);
                PrivateKey key  = kp.getPrivate();
                ret = insideSecureHardWare(key);
                KeystoreUtil.deleteKeyPair(TEST_KEY);
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
            }
        }
        LOGGER.debug("Has secure hardware = " + ret);
        return ret;
    }

    /**
     * checks if key is inside secure hardware
     *
     * @param key to check
     * @return true or false
     */
    public static boolean insideSecureHardWare(PrivateKey key) {
        // Asks a KeyFactory from the AndroidKeyStore provider for the key's KeyInfo; a null key or
        // any lookup failure is caught and gives false.
        boolean ret = false;
        try {
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), KEYSTORE_PROVIDER);
            KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
            ret = keyInfo.isInsideSecureHardware();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Returns false on keystore errors as well as for a missing alias, so callers treat an
     * unreadable keystore as holding no key.
     */
    private static boolean hasKeyForAlias(String alias) {
        boolean ret = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null, null);
            ret = keyStore.containsAlias(alias);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Removes the entry under alias; errors are logged and swallowed, so callers get no signal
     * whether the deletion happened.
     */
    private static void deleteKeyPair(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null, null);
            keyStore.deleteEntry(alias);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Chooses the signature from the key's algorithm: EC uses SHA256withECDSA, RSA uses
     * SHA256withRSA (PKCS#1 v1.5 padding). Any other algorithm is logged and gives null, as does a
     * null key or a signing error.
     */
    private static byte[] sign(PrivateKey key, byte[] data) {
        byte[] signedData = null;
        try {
            Signature signature = null;
            if (key.getAlgorithm().equals("EC")) {
                signature = Signature.getInstance("SHA256withECDSA");
            } else if (key.getAlgorithm().equals("RSA")) {
                signature = Signature.getInstance("SHA256withRSA");
            } else {
                LOGGER.error("Unsupported key algorithm" + key.getAlgorithm());
            }
            if (signature != null) {
                signature.initSign(key);
                signature.update(data);
                signedData = signature.sign();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return signedData;
    }

    /**
     * Builds a PKCS#10 request over the alias's key pair, taking the public key from the stored
     * certificate, and returns its DER bytes. For a missing alias getCertificate returns null, the
     * getPublicKey call throws and is caught, so the result is null.
     */
    private static byte[] getCsr(String alias) {
        byte[] ret = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            final PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            final PKCS10CertificationRequest csr = CsrUtil.generateCSR(privateKey, publicKey, "");
            if (csr != null) {
                ret = csr.getEncoded();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Reads the private key with getKey and, if that gives null, reloads the keystore and takes
     * the key from a PrivateKeyEntry. A missing alias is only logged at first; the lookup still
     * runs, the entry is null and the method returns null.
     */
    private static PrivateKey loadPrivateKey(String alias) {
        PrivateKey key = null;
        try {

            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);

            if (!keyStore.containsAlias(alias)) {
                LOGGER.error("alias " + alias + " not found in keystore");
            }
            key = (PrivateKey) keyStore.getKey(alias, null);

            if (key == null) {
                // fallback: reload the keystore and read the key from the entry
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                keyStore.load(null);
                KeyStore.Entry entry = keyStore.getEntry(alias, null);

                if (entry == null) {
                    LOGGER.error("loadPrivateKey - " + alias + " - not found" );
                    return key;
                }
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    LOGGER.error("loadPrivateKey - " + alias + " - Not an instance of a PrivateKeyEntry");
                    return key;
                }
                KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) entry;
                key = pkEntry.getPrivateKey();
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return key;
    }
    /**
     * Returns the public key from the alias's certificate, with the same getCertificate-then-entry
     * fallback as loadPrivateKey; null when the alias is missing, the entry isn't a
     * PrivateKeyEntry, or loading fails.
     */
    private static final PublicKey loadCertificate(String alias) {
        PublicKey key = null;
        try {

            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);

            if (!keyStore.containsAlias(alias)) {
                LOGGER.error("alias " + alias + " not found in keystore");
            }
            Certificate certificate = keyStore.getCertificate(alias);

            if (certificate == null) {
                // fallback: reload the keystore and read the certificate from the entry
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                keyStore.load(null);
                KeyStore.Entry entry = keyStore.getEntry(alias, null);

                if (entry == null) {
                    LOGGER.error("loadCertificate - " + alias + " - not found" );
                    return key;
                }
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    LOGGER.error("loadCertificate - " + alias + " - Not an instance of a PrivateKeyEntry");
                    return key;
                }
                KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) entry;
                certificate = pkEntry.getCertificate();
            }
            key = certificate.getPublicKey();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return key;
    }


    /**
     * Decrypts with RSA_ECB_PKCS1PADDING, the transformation used by the two-argument
     * encryptWithKeystore.
     */
    public static byte[] decryptWithKeystore(String name, byte[] input) {
        return decryptWithKeystore(name, input, RSA_ECB_PKCS1PADDING);
    }

    /**
     * Null or empty input returns null without opening the keystore. Otherwise it loads the
     * private key, decrypts in one doFinal call and returns the plaintext; a missing key, a
     * transformation mismatch or any other exception is logged and gives null.
     */
    public static byte[] decryptWithKeystore(String name, byte[] input, String algorithm)
    {
        if (input!=null && input.length>0) {
            try {
                PrivateKey privateKey = loadPrivateKey(name);
                if (privateKey==null) {
                    LOGGER.error("decryptWithKeystore private key is null");
                    return null;
                }
                Cipher c = Cipher.getInstance(algorithm);
                c.init(Cipher.DECRYPT_MODE, privateKey);
                return c.doFinal(input);
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (InvalidKeyException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (NoSuchPaddingException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (BadPaddingException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (IllegalBlockSizeException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Encrypts with RSA_ECB_PKCS1PADDING, matching the two-argument decryptWithKeystore.
     */
    public static byte[] encryptWithKeystore(String name, byte[] input) {
        return encryptWithKeystore(name, input, RSA_ECB_PKCS1PADDING);
    }

    /**
     * Encrypts with the public key from the alias's certificate, so no private key access is
     * needed. Null or empty input gives null. Only the listed checked exceptions are caught and
     * turned into null; runtime exceptions reach the caller.
     */
    public static byte[] encryptWithKeystore(String name, byte[] input, String algorithm) {
        if (input != null && input.length > 0) {
            try {
                PublicKey publicKey = loadCertificate(name);
                Cipher c = Cipher.getInstance(algorithm);
                c.init(Cipher.ENCRYPT_MODE, publicKey);
                return c.doFinal(input);
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (InvalidKeyException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (NoSuchPaddingException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (BadPaddingException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (IllegalBlockSizeException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return null;
    }

}
