/*
 * Turns an encrypted credentials blob into HxhCredentials using hybrid decryption. decrypt splits
 * the bytes into a key ID, an RSA-wrapped AES key, a GCM IV, a GCM tag and a ciphertext. It looks
 * up the matching private key through the HxhKeyProvider and unwraps the AES key with RSA-OAEP. It
 * then decrypts and authenticates the ciphertext with AES-GCM and reads three JSON fields from the
 * plaintext.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class HxhCredentialsDecryptor {
    /**
     * The byte layout is fixed: key ID at 0–3, wrapped key at 4–515, IV at 516–527, tag at
     * 528–543, and ciphertext from 544 to the end.
     */
    private static final int KEY_ID_LENGTH = 4;
    private static final int ENCRYPTED_KEY_LENGTH = 512;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;
    /**
     * This must equal TAG_LENGTH times 8, so that GCM checks exactly the 16 tag bytes appended in
     * decryptAesGcm.
     */
    private static final int GCM_TAG_LENGTH_BITS = 128;
    private final HxhKeyProvider keyProvider;
    private final ObjectMapper objectMapper;

    public HxhCredentialsDecryptor(HxhKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
        objectMapper = new ObjectMapper();
    }

    public HxhCredentials decryptFile(Path credentialsFile) throws IOException, GeneralSecurityException {
        byte[] rawdata = Files.readAllBytes(credentialsFile);
        return decrypt(rawdata);
    }

    public HxhCredentials decrypt(byte[] data) throws IOException, GeneralSecurityException {
        // 4 + 512 + 12 + 16 = 544, so a 544-byte input passes with an empty ciphertext, and
        // anything shorter is rejected.
        int minLength = KEY_ID_LENGTH + ENCRYPTED_KEY_LENGTH + IV_LENGTH + TAG_LENGTH;
        if(data.length < minLength) {
            throw new IOException("Encrypted data too short");
        }
        int offset = 0;

        // Key ID indices
        byte[] keyId = new byte[KEY_ID_LENGTH];
        System.arraycopy(data, offset, keyId, 0, KEY_ID_LENGTH);
        offset += KEY_ID_LENGTH;

        // The key is resolved before any further slicing or crypto, so an unknown key ID fails
        // with its own message and not with a cipher error.
        PrivateKey privateKey = findPrivateKey(keyId);

        // Encrypted AES key indices
        byte[] encryptedKey = new byte[ENCRYPTED_KEY_LENGTH];
        System.arraycopy(data, offset, encryptedKey, 0, ENCRYPTED_KEY_LENGTH);
        offset += ENCRYPTED_KEY_LENGTH;

        // IV indices
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(data, offset, iv, 0, IV_LENGTH);
        offset += IV_LENGTH;

        // Tag indices
        byte[] tag = new byte[TAG_LENGTH];
        System.arraycopy(data, offset, tag, 0, TAG_LENGTH);
        offset += TAG_LENGTH;

        // Remaining data is ciphertext
        byte[] ciphertext = new byte[data.length - offset];
        System.arraycopy(data, offset, ciphertext, 0, ciphertext.length);

        byte[] aesKey = decryptRsaOaep(encryptedKey, privateKey);

        byte[] plaintext = decryptAesGcm(aesKey, iv, ciphertext, tag);

        // All three JSON fields must be present, because a missing one makes get return null and
        // the following asText call throws.
        JsonNode credentialsNode = objectMapper.readTree(plaintext);
        return new HxhCredentials(
                credentialsNode.get("api_base_url").asText(),
                credentialsNode.get("access_token").asText(),
                credentialsNode.get("function_key").asText()
        );
    }

    private PrivateKey findPrivateKey(byte[] keyIdBytes) throws IOException {
        // ByteBuffer reads big-endian by default, so bytes 00 00 01 02 give key ID 258, which the
        // error message shows as 00000102.
        int keyId = bytesToInt(keyIdBytes);
        Optional<PrivateKey> key = keyProvider.findKeyById(keyId);
        if(key.isEmpty()) {
            throw new IOException(String.format("No matching decryption key found for Key ID %08x. " +
                    "Configuration file could not be decrypted - please download again from HeartX Holter Web.", keyId));
        } else {
            return key.get();
        }
    }

    static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, KEY_ID_LENGTH).getInt();
    }

    private byte[] decryptRsaOaep(byte[] encryptedKey, PrivateKey privateKey) throws GeneralSecurityException {
        // Both the OAEP digest and the MGF1 digest are SHA-256 with the default empty label; a
        // mismatch with the encrypting side makes doFinal throw.
        OAEPParameterSpec oaepParams = new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT
        );

        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");

        cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);
        return cipher.doFinal(encryptedKey);
    }

    private byte[] decryptAesGcm(byte[] aesKey, byte[] iv, byte[] ciphertext, byte[] tag) throws GeneralSecurityException {
        // Combine ciphertext and tag for GCM
        byte[] ciphertextWithTag = new byte[ciphertext.length + tag.length];
        System.arraycopy(ciphertext, 0, ciphertextWithTag, 0, ciphertext.length);
        System.arraycopy(tag, 0, ciphertextWithTag, ciphertext.length, tag.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
        // If the key, IV, ciphertext or tag was altered, authentication fails here and doFinal
        // throws.
        return cipher.doFinal(ciphertextWithTag);
    }
}
