/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a java.security.Provider of
 * that name with a KeyStore and an EC KeyPairGenerator that takes a KeyGenParameterSpec. Pairs are
 * real EC keys from the JDK, kept in memory under their alias; nothing guards them as hardware
 * would. Only the members NativePasskeys calls work.
 */
package com.drarorix.explorer.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyStoreStandIn extends Provider {
    private static final Map<String, KeyPair> pairs = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStandIn());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SunEC");
                // Only the spec's alias and curve parameters are used. AndroidKeyStore keeps the
                // private key in secure hardware and enforces the spec's purposes and
                // user-authentication rule, but these JDK keys sign whenever asked, with or
                // without a fingerprint.
                ec.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = ec.generateKeyPair();
                pairs.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(pairs.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return pairs.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { pairs.remove(alias); }
        /**
         * AndroidKeyStore hands back a private key whose encoded form cannot be read. This returns
         * the JDK key itself, material included.
         */
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = pairs.get(alias); return pair == null ? null : pair.getPrivate(); }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = pairs.get(alias);
            if (pair == null) return null;
            // Only the public key is read from the certificate; it is not encoded or signed.
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
                @Override public String toString() { return "Certificate for " + alias; }
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
            };
        }

        /**
         * AndroidKeyStore gives a certificate chain and a creation date for a generated key; both
         * throw in this stub.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { return pairs.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return pairs.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
