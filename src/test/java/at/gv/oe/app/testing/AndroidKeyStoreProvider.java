/*
 * Gives JCA lookups named "AndroidKeyStore" a working KeyStore, KeyPairGenerators and KeyFactories
 * backed by three static maps keyed by alias. A Generator must get initialize with a spec before
 * generateKeyPair. It then puts the pair and its certificate into KEYS and CERTIFICATES, which
 * Store reads and edits. Factory finds a key's KeyGenParameterSpec by matching the private key
 * against KEYS, then reading SPECS under that alias. Because the maps are static, every instance
 * shares them, and only install() empties them.
 */
package at.gv.oe.app.testing;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyFactorySpi;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The device's "AndroidKeyStore", which Robolectric lacks: a JCA provider with an in-memory
 * KeyStore and RSA/EC KeyPairGenerators that take the platform's KeyGenParameterSpec or
 * KeyPairGeneratorSpec and store a software key with a self-signed certificate. Key use
 * restrictions (user authentication, paddings) are not enforced; the KeyFactory reports a key's
 * user authentication settings as KeyInfo. install() in @Before.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Alias to key pair; Store treats any alias present here as an existing key entry.
     */
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();
    /**
     * Alias to the self-signed certificate; the code that writes here also writes KEYS for the
     * same alias.
     */
    private static final Map<String, X509Certificate> CERTIFICATES = new ConcurrentHashMap<>();
    /**
     * Filled only by initialize with a KeyGenParameterSpec, so keys from a KeyPairGeneratorSpec or
     * set through the Store have no KeyInfo.
     */
    private static final Map<String, KeyGenParameterSpec> SPECS = new ConcurrentHashMap<>();

    /**
     * Each Service overrides newInstance and builds its class directly. The default would create
     * the class by reflection, and Generator's constructor needs the algorithm name.
     */
    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // Registers one KeyPairGenerator and one KeyFactory for each of RSA and EC, so with the
        // KeyStore the provider offers five services.
        for (String algorithm : new String[]{"RSA", "EC"}) {
            putService(new Service(this, "KeyPairGenerator", algorithm, Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator(algorithm);
                }
            });
            putService(new Service(this, "KeyFactory", algorithm, Factory.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Factory();
                }
            });
        }
    }

    /** Replaces any earlier instance (one per Robolectric sandbox) and empties the store. */
    public static void install() {
        // The maps are static and so outlive a single test in the same class loader; clearing them
        // after adding the new instance gives each test an empty store.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        KEYS.clear();
        CERTIFICATES.clear();
        SPECS.clear();
    }

    /**
     * Holds alias, size and subject between initialize and generateKeyPair; a Generator used
     * without initialize has a null alias and subject.
     */
    static final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySize;
        private String subject;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // Only the spec form carries an alias, so a plain size cannot say where the key should
            // be stored.
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        @SuppressWarnings("deprecation")
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // The spec is recorded in SPECS already here, before any key exists.
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                SPECS.put(alias, spec);
                keySize = spec.getKeySize();
                subject = spec.getCertificateSubject().getName();
            } else {
                // Any spec other than KeyGenParameterSpec is cast to the older
                // KeyPairGeneratorSpec; any other type ends in a ClassCastException.
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getSubjectDN().getName();
            }
            // A spec whose size is zero or negative gets a default size; for example, an EC spec
            // reporting -1 gives 256, and an RSA one gives 2048.
            if (keySize <= 0) {
                keySize = algorithm.equals("EC") ? 256 : 2048;
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Without a provider name this resolves to the first installed provider offering
                // the algorithm. install() adds this one at the end, so an earlier provider
                // supplies the real software generator when one offers the algorithm.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                X500Name name = new X500Name(subject);
                // The certificate has the same name as subject and issuer, serial 1, and runs from
                // now for 86400000 ms, that is 24 hours. It is signed with the new pair's own
                // private key, using SHA256withECDSA for EC and SHA256withRSA otherwise.
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder(algorithm.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA")
                                .build(pair.getPrivate())));
                // The maps are written only after signing succeeds, so a failed generation leaves
                // no entry for the alias.
                KEYS.put(alias, pair);
                CERTIFICATES.put(alias, certificate);
                return pair;
            } catch (Exception e) {
                // generateKeyPair cannot declare checked exceptions, so any failure of generation,
                // encoding or signing is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** KeyInfo of a stored key, from the KeyGenParameterSpec it was made with. */
    static final class Factory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) {
            // A key has no alias of its own, so every stored pair is scanned and compared by
            // equals against its private key.
            for (Map.Entry<String, KeyPair> entry : KEYS.entrySet()) {
                KeyGenParameterSpec spec = SPECS.get(entry.getKey());
                // A match needs a recorded spec and a request for KeyInfo. When no digests were
                // specified, an empty array is passed so the spec's digest getter is not called.
                if (entry.getValue().getPrivate().equals(key) && spec != null && type == KeyInfo.class) {
                    return (T) new KeyInfo(entry.getKey(), false, 0, spec.getKeySize(), null, null, null, spec.getPurposes(),
                            new String[0], spec.getSignaturePaddings(), spec.isDigestsSpecified() ? spec.getDigests() : new String[0], new String[0],
                            spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                            spec.getUserAuthenticationType(), false, false, false, false, false, false, 0, -1);
                }
            }
            // Reached for public keys, for keys without a recorded spec and for any KeySpec type
            // other than KeyInfo.
            throw new UnsupportedOperationException("no KeyInfo for " + key);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * All instances read and write the shared static maps, so a key made by Generator is visible
     * to every KeyStore instance at once.
     */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored; an unknown alias yields null, as the KeyStore contract
            // allows.
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            X509Certificate certificate = CERTIFICATES.get(alias);
            // The chain is always just the one self-signed certificate.
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return CERTIFICATES.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The creation date is the certificate's start of validity, which Generator sets to
            // the moment the key was made.
            return KEYS.containsKey(alias) ? CERTIFICATES.get(alias).getNotBefore() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The public half is taken from the first certificate, so the chain must have at least
            // one entry, and the key must be a PrivateKey or the cast fails.
            KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
            CERTIFICATES.put(alias, (X509Certificate) chain[0]);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Both maps lose the alias, but SPECS keeps the recorded spec.
            KEYS.remove(alias);
            CERTIFICATES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates the live key set of the concurrent map, so entries added or removed
            // during enumeration may or may not appear.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Only key entries exist here, never trusted-certificate entries.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Linear scan that returns the first alias whose certificate is equal, or null when
            // none matches.
            for (Map.Entry<String, X509Certificate> entry : CERTIFICATES.entrySet()) {
                if (entry.getValue().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * KeyStore needs load before use. With no body, load(null) succeeds and keeps whatever is
         * already in the maps.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
