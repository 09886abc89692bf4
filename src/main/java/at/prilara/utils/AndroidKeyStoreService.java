/*
 * Holds a signing key and a binding certificate in the Android keystore, under the two aliases
 * given to the constructor, and uses them for capability checks, CSRs, JWS signing and client TLS.
 * generateKeyPair creates the key, storeBinding saves the issued certificate, and the signing
 * methods read both back through loadPrivateKey and loadCertificate. Methods that take callbacks
 * prepare an optional Signature and a callback object, then launch BiometricAuthenticationDialog.
 * generateCsr and both signJws methods report errors to CallbackError instead of throwing. Most
 * keystore methods wrap failures in CryptoException. Every access loads a fresh AndroidKeyStore
 * instance, so no keystore state is kept between calls.
 */
package at.prilara.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import at.prilara.authclient.LogHelper;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.oegvat.R;
import at.prilara.utils.biometrics.BiometricAuthenticationDialog;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import okhttp3.OkHttpClient;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidKeyStoreService implements KeyStoreService {

    public static final Logger logger = LoggerFactory.getLogger(AndroidKeyStoreService.class);

    public static final String DEMO_VDA_ALIAS = "demo-vda-key";
    public static final String BINDING_KEY_ALIAS = "binding-key";
    public static final String BINDING_CERT_ALIAS = "binding-cert";

    /**
     * Used for string resources and system services; together with fragmentShowDelegate it is
     * passed to every biometric dialog this class launches.
     */
    public final Context context;
    public final FragmentShowDelegate fragmentShowDelegate;
    /**
     * Alias of the private key used for signing and attestation; certificateAlias names the
     * separate entry that holds the issued binding certificate.
     */
    public final String keyAlias;
    public final String certificateAlias;

    public AndroidKeyStoreService(Context context, FragmentShowDelegate fragmentShowDelegate, String keyAlias, String certificateAlias) {
        super();
        this.context = context;
        this.fragmentShowDelegate = fragmentShowDelegate;
        this.keyAlias = keyAlias;
        this.certificateAlias = certificateAlias;
    }

    @Override
    public void destroyBinding() throws CryptoException {
        // The key entry is deleted first and the certificate entry second; if the first deletion
        // throws, the second is not attempted and the error is rethrown as CryptoException.
        try {
            logger.debug("destroyBinding: " + keyAlias + ", " + certificateAlias);
            KeyStore ks = loadKeyStore();
            ks.deleteEntry(keyAlias);
            ks.deleteEntry(certificateAlias);
        } catch (Throwable e) {
            logger.warn("destroyBinding: error", e);
            throw new CryptoException(e);
        }
    }

    @Override
    public void performCapabilityChecks() throws InsufficientCapabilitiesException {
        logger.info("This is {} {}, running on Android {} (SDK {}), Device {}, {}, {}, {}, {}, {}",
                "at.prilara.oegvat",
                "2.0.18",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.DEVICE,
                Build.PRODUCT,
                Build.DISPLAY);

        // Set only when the BiometricManager query reports BIOMETRIC_SUCCESS; while it is false,
        // the FingerprintManager checks below decide the outcome.
        boolean biometricHardwareReady = false;

        PackageManager pm = context.getPackageManager();

        // Without a package manager the check fails with Reason.INTERNAL before any biometric
        // query runs.
        if (pm == null) {
            logger.error("No package manager available");
            throw new InsufficientCapabilitiesException(
                    InsufficientCapabilitiesException.Reason.INTERNAL);
        }

        // BiometricManager is queried only on Android 10 (API 29) and later; older devices go
        // straight to the fingerprint checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager biometricManager =
                    context.getSystemService(BiometricManager.class);
            if (biometricManager != null) {
                int result = biometricManager.canAuthenticate();
                // On Android 11 (API 30) and later, the parameterless result is replaced by a
                // query limited to BIOMETRIC_STRONG, so only strong biometrics count there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    result = biometricManager.canAuthenticate((BiometricManager.Authenticators.BIOMETRIC_STRONG));
                }
                // Each of the three error codes maps to its own InsufficientCapabilitiesException
                // reason; any other result code leaves biometricHardwareReady false and falls
                // through to the fingerprint checks.
                if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    logger.error("No enrolled biometrics");
                    throw new InsufficientCapabilitiesException(
                            InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_ENROLLED);
                } else if (result ==
                        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                    logger.error("No biometric hardware");
                    throw new InsufficientCapabilitiesException(
                            InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_HARDWARE);
                } else if (result ==
                        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                    logger.error("Biometric hardware unavailable. Try again" +
                            " " +
                            "later?");
                    throw new InsufficientCapabilitiesException(
                            InsufficientCapabilitiesException.Reason.BIOMETRIC_HARDWARE_UNAVAILABLE);
                } else if (result == BiometricManager.BIOMETRIC_SUCCESS) {
                    logger.info("Biometric hardware available");
                    biometricHardwareReady = true;
                }
            }
        }

        // Reached when BiometricManager is absent, the SDK is older, or an unhandled code came
        // back; hardware presence is tested before enrollment, so a device without a sensor
        // reports NO_FINGERPRINT_HARDWARE rather than NO_FINGERPRINT_ENROLLED.
        if (!biometricHardwareReady) {
            FingerprintManager fm =
                    context.getSystemService(FingerprintManager.class);
            if (fm == null) {
                logger.error("No fingerprint manager available");
                throw new InsufficientCapabilitiesException(
                        InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_HARDWARE);
            }
            if (!fm.isHardwareDetected()) {
                logger.error("No fingerprint hardware");
                throw new InsufficientCapabilitiesException(
                        InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_HARDWARE);
            }
            if (!fm.hasEnrolledFingerprints()) {
                logger.error("No enrolled fingerprints");
                throw new InsufficientCapabilitiesException(
                        InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_ENROLLED);
            }
        }
    }

    @Override
    public void generateCsr(KeyPair keyPair, String commonName, int authTimeout, GenerateCsrCallback callback, CallbackError error) {
        LogHelper.logConcatenated("generateCsr: ", commonName, logger);
        try {
            final String signAlg;
            // The signature algorithm follows the key type: an EC private key selects
            // SHA256withECDSA, and any other key selects SHA256withRSA.
            if (keyPair.getPrivate() instanceof ECKey) {
                signAlg = "SHA256withECDSA";
            } else {
                signAlg = "SHA256withRSA";
            }

            final Signature signature;
            // A Signature initialized with the private key is handed to the dialog only when
            // authTimeout is zero or negative; for example, authTimeout 0 creates one, while
            // authTimeout 30 passes null.
            if (authTimeout <= 0) {
                signature = Signature.getInstance(signAlg);
                signature.initSign(keyPair.getPrivate());
            } else {
                signature = null;
            }

            // The callback is given commonName, the key pair and the algorithm name; the same
            // title string is used for both title arguments of the dialog.
            CsrGenerationCallback authCallback = new CsrGenerationCallback(commonName, keyPair, signAlg, callback, error);
            CharSequence title = context.getText(R.string.dialog_binding_create_title);
            new BiometricAuthenticationDialog(
                    title, title, null, signature, authCallback,
                    context, fragmentShowDelegate
            ).launchSupportedDialog();
        } catch (Throwable e) {
            // Failures while preparing the signature or launching the dialog reach the error
            // callback, not the caller.
            logger.error("generateCsr: Error", e);
            error.error(e);
        }
    }

    @Override
    public void signJwsForEidAuth(String appName, String spFriendlyName, Payload jwsInput, SignJwsCallback callback, CallbackError error) {
        logger.info("signJwsForEidAuth: '{}', '{}'", keyAlias, certificateAlias);
        try {
            // A missing key alias yields a null key here, which selects RS256 below; ES256 is
            // chosen only for an EC private key.
            final PrivateKey privateKey = loadPrivateKey();
            final JWSAlgorithm jwsAlgorithm =
                    privateKey instanceof ECKey ? JWSAlgorithm.ES256 :
                            JWSAlgorithm.RS256;

            // The stored binding certificate is DER-encoded and Base64-encoded into the x5c header
            // as a one-element chain; a missing certificate makes this step throw, and the catch
            // block routes that error to the error callback.
            X509CertificateHolder certificateHolder = loadCertificate();

            final JWSHeader jwsHeader = new JWSHeader.Builder(jwsAlgorithm)
                    .x509CertChain(Collections.singletonList(Base64.encode(certificateHolder.getEncoded())))
                    .type(new JOSEObjectType("bindingAuth")).build();

            // The JWS object is built unsigned from the caller's payload unchanged and is passed
            // on together with the key and algorithm.
            final JWSObject jwsObject = new JWSObject(jwsHeader, jwsInput);

            CharSequence title = context.getString(R.string.dialog_auth_fingerprint_title, appName);
            CharSequence extTitle = context.getString(R.string.dialog_auth_extBiometrics_title, appName);
            // The detail message is shown only when an spFriendlyName is given; otherwise the dialog gets
            // null.
            CharSequence message = spFriendlyName != null ? context.getString(R.string.dialog_auth_detail, spFriendlyName) : null;
            showFingerprintDialogForJws(callback, error, privateKey, jwsAlgorithm, jwsObject, title, extTitle, message);

        } catch (Throwable e) {
            logger.error("signJwsForEidAuth: Error", e);
            error.error(e);
        }
    }

    @Override
    public void signJwsForSamlAuth(String appName, JWTClaimsSet jwtClaimsSet, SignJwsCallback callback, CallbackError error) {
        logger.debug("signJwsForSamlAuth: " + keyAlias + ", " + certificateAlias);
        try {
            // Uses the same key and algorithm choice as signJwsForEidAuth, but the claims go
            // through buildSignedJwt, which replaces the subject and sets no header type, and the
            // dialog gets no detail message.
            final PrivateKey jwsPrivateKey = loadPrivateKey();
            final JWSAlgorithm jwsAlgorithm =
                    jwsPrivateKey instanceof ECKey ? JWSAlgorithm.ES256 :
                            JWSAlgorithm.RS256;

            final JWSObject jwsObject = buildSignedJwt(jwtClaimsSet, jwsAlgorithm);

            CharSequence title = context.getString(R.string.dialog_auth_fingerprint_title, appName);
            CharSequence extTitle = context.getString(R.string.dialog_auth_extBiometrics_title, appName);
            showFingerprintDialogForJws(callback, error, jwsPrivateKey, jwsAlgorithm, jwsObject, title, extTitle, null);

        } catch (Throwable e) {
            logger.error("signJwsForSamlAuth: Error", e);
            error.error(e);
        }
    }

    public final void showFingerprintDialogForJws(SignJwsCallback callback, CallbackError error, PrivateKey privateKey, JWSAlgorithm jwsAlgorithm,
                                             final JWSObject jwsObject, CharSequence title, CharSequence extTitle, CharSequence message) throws Exception {
        logger.info("showFingerprintDialogForJws called");

        // The JCA algorithm is derived from the key apart from jwsAlgorithm; both use the same
        // instanceof ECKey test, so ES256 pairs with SHA256withECDSA and RS256 with SHA256withRSA.
        final Signature signature =
                Signature.getInstance(
                        privateKey instanceof ECKey ? "SHA256withECDSA" : "SHA256withRSA");
        // Initialized before the dialog is launched, so the Signature reaches the dialog already
        // bound to the private key; an initialization error propagates to the caller's catch
        // block.
        signature.initSign(privateKey);

        JwsSigningCallback signingCallback = new JwsSigningCallback(jwsObject, jwsAlgorithm, callback, error);
        new BiometricAuthenticationDialog(
                title, extTitle, message, signature, signingCallback,
                context, fragmentShowDelegate).launchSupportedDialog();
    }

    public final JWSObject buildSignedJwt(JWTClaimsSet jwtClaimsSet, JWSAlgorithm jwsAlgorithm) throws Exception {
        X509CertificateHolder certificateHolder = loadCertificate();
        // Copies the caller's claims and overwrites only the subject, using the string form of the
        // stored certificate's subject name; all other claims are kept.
        JWTClaimsSet claimsSet = new JWTClaimsSet.Builder(jwtClaimsSet)
                .subject(certificateHolder.getSubject().toString()).build();

        final JWSHeader jwsHeader = new JWSHeader.Builder(jwsAlgorithm)
                .x509CertChain(Collections.singletonList(Base64.encode(certificateHolder.getEncoded())))
                .build();

        // The returned SignedJWT carries header and claims but no signature yet.
        return new SignedJWT(jwsHeader, claimsSet);
    }

    @Override
    public KeyPair generateKeyPair(int keySize, String keyType, boolean userAuthenticationRequired, int authenticationValiditySeconds, byte[] attestationChallenge) throws CryptoException {
        try {
            // The attestation challenge is logged as its list of byte values through
            // Arrays.toString.
            logger.info(String.format(Locale.ENGLISH,
                    "generateKeyPair: %s, %d, %s, %b, %s, %s",
                    keyAlias, keySize,
                    keyType, userAuthenticationRequired,
                    authenticationValiditySeconds,
                    Arrays.toString(attestationChallenge)));
            // Only EC and RSA are accepted; any other type throws here, and the catch block below
            // turns that into CryptoException, after one retry if a challenge was given.
            if (!Objects.equals(keyType, "EC") && !Objects.equals(keyType, "RSA")) {
                logger.warn("Unexpected keyType '{}'", keyType);
                throw new CryptoException("KeyType");
            }
            KeyStore ks = loadKeyStore();
            logger.info("generateKeyPair: Loaded keystore '{}'", ks);
            Date now = new Date();
            // The certificate the keystore attaches to the new key gets CN equal to keyAlias and a
            // not-before time of the moment of generation.
            X500Principal subject = new X500Principal(
                    "CN=" + keyAlias);
            KeyGenParameterSpec.Builder parameterSpecBuilder = new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            )
                    .setKeySize(keySize)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setCertificateNotBefore(now)
                    .setCertificateSubject(subject);
            // PKCS#1 v1.5 and PSS paddings are allowed only for RSA keys; EC keys get no padding
            // setting.
            if (Objects.equals(keyType, "RSA")) {
                parameterSpecBuilder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS);
            }

            if (userAuthenticationRequired) {
                logger.info("generateKeyPair: setUserAuthenticationRequired with true");
                parameterSpecBuilder.setUserAuthenticationRequired(true);

                // On Android 11 and later the validity is clamped at zero, so -1 becomes 0, which
                // requires strong-biometric authentication for every use; earlier versions receive
                // the raw value, where -1 means authentication for every use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int timeout = Math.max(authenticationValiditySeconds, 0);
                    logger.info("generateKeyPair: setUserAuthenticationParameters with '{}'", timeout);
                    parameterSpecBuilder.setUserAuthenticationParameters(timeout,
                            KeyProperties.AUTH_BIOMETRIC_STRONG);
                } else {
                    logger.info("generateKeyPair: setUserAuthenticationValidityDurationSeconds with '{}'", authenticationValiditySeconds);
                    parameterSpecBuilder.setUserAuthenticationValidityDurationSeconds(
                            authenticationValiditySeconds);
                }
            }

            // The challenge is applied only on Android 7.0 (API 24) and later, and only when it is
            // non-null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    attestationChallenge != null) {
                parameterSpecBuilder.setAttestationChallenge(attestationChallenge);
            }

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    keyType, "AndroidKeyStore");
            kpg.initialize(parameterSpecBuilder.build());

            return kpg.generateKeyPair();
        } catch (Throwable e) {
            logger.warn("generateKeyPair: error", e);
            // After any failure with a non-null challenge, generation is retried exactly once with
            // a null challenge; the recursive call cannot retry again, and the first error is only
            // logged.
            if (attestationChallenge != null) {
                logger.info("Retrying generateKeyPair without attestation challenge");
                try {
                    return generateKeyPair(keySize, keyType, userAuthenticationRequired, authenticationValiditySeconds, null);
                } catch (Throwable e2) {
                    throw new CryptoException(e2);
                }
            }
            throw new CryptoException(e);
        }
    }

    @Override
    public boolean isKeySuitableForJwtAuth() throws CryptoException {
        try {
            PrivateKey privateKey = loadPrivateKey();
            // KeyInfo is read through a KeyFactory for the key's own algorithm on the
            // AndroidKeyStore provider.
            KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo =
                    factory.getKeySpec(privateKey, KeyInfo.class);
            boolean result = true;
            // Only a positive validity window makes the key unsuitable: a value of 30 returns
            // false, while 0 or -1 (authentication for each use) returns true.
            if (keyInfo.getUserAuthenticationValidityDurationSeconds() > 0) {
                result = false;
            }
            logger.debug("isKeySuitableForJwtAuth: returns " + result);
            return result;
        } catch (Throwable e) {
            logger.warn("isKeySuitableForJwtAuth: error", e);
            throw new CryptoException(e);
        }
    }

    @Override
    public void storeBinding(X509CertificateHolder certificateHolder) throws CryptoException {
        try {
            logger.debug("storeBinding: " + certificateAlias);
            KeyStore ks = loadKeyStore();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificateHolder);
            // If certificateAlias already holds a key entry, its key is kept and only the chain is
            // replaced by the single new certificate.
            if (ks.isKeyEntry(certificateAlias)) {
                Key privateKey = ks.getKey(certificateAlias, null);
                ks.setKeyEntry(certificateAlias, privateKey, null, new Certificate[]{certificate});
            } else {
                // no key entry yet: store the certificate together with a freshly generated key
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                // setKeyEntry needs a private key, so a 4096-bit RSA pair is generated with the
                // default provider, not AndroidKeyStore; only its private half is stored, next to
                // the given certificate.
                keyGen.initialize(4096);
                KeyPair keyPair = keyGen.generateKeyPair();
                ks.setKeyEntry(certificateAlias, keyPair.getPrivate(), null, new Certificate[]{certificate});
            }
        } catch (Throwable e) {
            logger.warn("storeBinding: error", e);
            throw new CryptoException(e);
        }
    }

    @Override
    public List<X509CertificateHolder> loadAttestationChain() throws CryptoException {
        try {
            logger.debug("loadAttestationChain: " + keyAlias);
            KeyStore ks = loadKeyStore();
            final java.security.cert.Certificate[] chain;
            // Returns null when keyAlias is absent or has no chain; otherwise each certificate is
            // re-parsed from its DER encoding in the keystore's order, which starts with the
            // end-entity certificate.
            if (ks.containsAlias(keyAlias))
                chain = ks.getCertificateChain(keyAlias);
            else chain = null;
            if (chain == null)
                return null;
            List<X509CertificateHolder> holders = new ArrayList<>();
            for (java.security.cert.Certificate cert : chain) {
                byte[] encodedCert = cert.getEncoded();
                X509CertificateHolder holder = new X509CertificateHolder(encodedCert);
                holders.add(holder);
            }
            return holders;
        } catch (Throwable e) {
            logger.warn("loadAttestationChain: error", e);
            throw new CryptoException(e);
        }
    }

    @Override
    public X509CertificateHolder loadCertificate() throws CryptoException {
        try {
            logger.debug("loadCertificate: " + certificateAlias);
            KeyStore ks = loadKeyStore();
            final java.security.cert.Certificate cert;
            // Returns null when certificateAlias is absent or holds no certificate; otherwise the
            // DER encoding is re-parsed into a Bouncy Castle holder.
            if (ks.containsAlias(certificateAlias))
                cert = ks.getCertificate(certificateAlias);
            else cert = null;
            if (cert == null)
                return null;

            byte[] encodedCert = cert.getEncoded();
            return new X509CertificateHolder(encodedCert);
        } catch (Throwable e) {
            logger.warn("loadCertificate: error", e);
            throw new CryptoException(e);
        }
    }

    @Override
    public void wrapWithClientTls(OkHttpClient.Builder httpClientBuilder, WrapWithClientTlsCallback callback, CallbackError error) {
        logger.debug("wrapWithClientTls: " + keyAlias + ", " + certificateAlias);
        // Unlike the signing paths, no Signature is prepared: the dialog gets null for both
        // message and signature, and the aliases and builder go to the callback.
        ClientTlsCallback authCallback = new ClientTlsCallback(
                keyAlias,
                certificateAlias,
                httpClientBuilder,
                callback,
                error
        );

        CharSequence title = context.getText(R.string.dialog_auth_fingerprint_title);
        CharSequence extTitle = context.getText(R.string.dialog_auth_extBiometrics_title);
        new BiometricAuthenticationDialog(
                title, extTitle, null, null, authCallback,
                context, fragmentShowDelegate).launchSupportedDialog();
    }


    /**
     * Each call creates and loads a new AndroidKeyStore instance; load(null, null) must run before
     * the KeyStore can be used, and this provider takes no stream or password.
     */
    public final KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null, null);
        return keyStore;
    }

    public final PrivateKey loadPrivateKey() throws CryptoException {
        try {
            logger.debug("loadKey: " + keyAlias);
            KeyStore ks = loadKeyStore();
            // getKey returns null when keyAlias has no entry; if the entry holds a non-private
            // key, the cast throws ClassCastException, which is wrapped into CryptoException.
            Key key = ks.getKey(keyAlias, null);
            return (PrivateKey) key;
        } catch (Throwable e) {
            logger.warn("loadKey: error", e);
            throw new CryptoException(e);
        }
    }
}
