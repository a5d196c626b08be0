/*
 * Decodes embedded PKCS#8 RSA private keys, tags each with a 32-bit ID derived from its public
 * key, and serves lookups by that ID. The default constructor builds the key list once through
 * loadKeys, which calls createEntry, which in turn calls calculateKeyId. findKeyById, getKeys and
 * hasKeys only read that list and do no further crypto work.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides RSA private keys for HxH decryption.
 *
 * <p>The private keys are statically embedded as PKCS#8 DER bytes. The key ID is computed as
 * the first 4 bytes (big-endian) of the SHA-256 hash of the DER-encoded public key.
 */
@Singleton
public class HxhKeyProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(HxhKeyProvider.class);

    /** PKCS#8 DER-encoded RSA private key for version "v1" (placeholder). */
    private static final byte[] KEY_V1_DER = {};

    /**
     * Assigned once per instance: the default constructor assigns an unmodifiable List.of result,
     * while the custom constructor assigns the caller's list.
     */
    private final List<PrivateKeyEntry> keys;

    /** An RSA private key with its corresponding HxH key ID. */
    public record PrivateKeyEntry(String version, int keyId, PrivateKey privateKey) {}

    @Inject
    public HxhKeyProvider() {
        this.keys = loadKeys();
    }

    /**
     * Creates a provider with custom keys.
     *
     * @param customKeys the keys to provide
     */
    public HxhKeyProvider(List<PrivateKeyEntry> customKeys) {
        // The list is stored as given with no copy, so later changes to the caller's list show up
        // in lookups.
        this.keys = customKeys;
    }

    private List<PrivateKeyEntry> loadKeys() {
        try {
            return List.of(createEntry("v1", KEY_V1_DER));
        } catch (GeneralSecurityException e) {
            LOGGER.error("Failed to load HxH decryption keys", e);
            return List.of();
        }
    }

    /**
     * Returns the private key with the given ID, if available.
     *
     * @param keyId the key ID
     * @return the private key, or empty
     */
    public Optional<PrivateKey> findKeyById(int keyId) {
        // Linear scan in list order; if two entries share an ID, the first one wins.
        return keys.stream()
                .filter(entry -> entry.keyId() == keyId)
                .map(PrivateKeyEntry::privateKey)
                .findFirst();
    }

    /** Returns all available private key entries. */
    public List<PrivateKeyEntry> getKeys() {
        return keys;
    }

    /** Returns {@code true} if at least one private key is available. */
    public boolean hasKeys() {
        return !keys.isEmpty();
    }

    /**
     * Creates a {@link PrivateKeyEntry} from DER-encoded PKCS#8 private key bytes.
     * The key ID is computed as {@code sha256(publicKey.getEncoded())[0:4]} as a big-endian int.
     */
    public static PrivateKeyEntry createEntry(String version, byte[] derBytes)
            throws GeneralSecurityException {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(derBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        int keyId = calculateKeyId(privateKey);
        return new PrivateKeyEntry(version, keyId, privateKey);
    }

    private static int calculateKeyId(PrivateKey privateKey) throws GeneralSecurityException {
        // Requires the CRT form, which carries the public exponent; any other key type throws
        // ClassCastException, which loadKeys does not catch.
        RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) privateKey;
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
                rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent());
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
        // The RSA public key encodes as X.509 SubjectPublicKeyInfo DER, so the ID depends only on
        // the modulus and the public exponent.
        byte[] publicKeyDer = publicKey.getEncoded();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] hash = sha256.digest(publicKeyDer);
        // ByteBuffer is big-endian by default: hash bytes 12 34 56 78 give 0x12345678, and a first
        // byte of 0x80 or above gives a negative ID.
        return ByteBuffer.wrap(hash, 0, 4).getInt();
    }
}
