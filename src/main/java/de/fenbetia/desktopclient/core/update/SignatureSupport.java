/*
 * Verifies SHA256withRSA signatures against an RSA public key read as a PEM text resource from the
 * context class path. checkSignatureIsValid loads the key through loadPublicKeyFromResources and
 * then verifies the signature. Every failure along the way is raised as SignatureCheckException. A
 * well-formed signature that does not match yields false.
 */
package de.fenbetia.desktopclient.core.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides functions to support signature verification.
 * <p>
 * The algorithm used for signing and verifying is SHA256/RSA.
 */
public final class SignatureSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(SignatureSupport.class);

	private SignatureSupport() {
	}

	/**
	 * Verify a signature (byte array) using the content bytes @dataToSign and a public key defined at @publicKeyPath.
	 * <p>
	 *
	 * @param dataToSign     Content bytes
	 * @param signatureBytes Signature bytes
	 * @param publicKeyPath  The path to the public key used for verifying the signature.
	 * @return True if the signature is valid
	 * @throws SignatureCheckException if the key cannot be loaded or the signature cannot be checked
	 */
	public static boolean checkSignatureIsValid(
			byte[] dataToSign,
			byte[] signatureBytes,
			String publicKeyPath
	) throws SignatureCheckException {
		// Key loading sits outside the try, so its SignatureCheckException propagates as thrown,
		// without a second wrapper.
		RSAPublicKey key = loadPublicKeyFromResources(publicKeyPath);
		try {
			// The SunRsaSign provider is requested by name; if it is absent, the
			// NoSuchProviderException is wrapped below.
			Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
			signature.initVerify(key);
			signature.update(dataToSign);
			return signature.verify(signatureBytes);
		} catch (NoSuchAlgorithmException | SignatureException | NoSuchProviderException | InvalidKeyException e) {
			throw new SignatureCheckException(e);
		}
	}

	/**
	 * Load a public RSA key from a resources path.
	 * <p>
	 * This throws a @SignatureCheckException if the file cannot be loaded from resources in any way.
	 * <p>
	 *
	 * @param filePath Resources path to public key
	 * @return The loaded public RSA key
	 * @throws SignatureCheckException if the key cannot be loaded
	 */
	public static RSAPublicKey loadPublicKeyFromResources(final String filePath) throws SignatureCheckException {
		// Try-with-resources closes the stream; getResourceAsStream returns null when no resource
		// matches the path.
		try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath)) {
			if (inputStream == null) {
				LOGGER.error("Could not find file in resources: {}", filePath);
				throw new SignatureCheckException("Could not get resource as stream from path: " + filePath);
			}
			String key = new String(inputStream.readAllBytes(), Charset.defaultCharset());
			LOGGER.debug("Public key: {}", key);

			// Removing the PEM header, footer and line breaks leaves only the Base64 body; any
			// other whitespace stays in and makes the decoder throw IllegalArgumentException,
			// which is caught below.
			String publicKeyPEM = key
					.replace("-----BEGIN PUBLIC KEY-----", "")
					.replace("\r\n", "")
					.replace("\n", "")
					.replace("-----END PUBLIC KEY-----", "");
			LOGGER.debug("Extracted key encoded: {}", publicKeyPEM);

			// Base64 decode the data
			byte[] encoded = Base64.getDecoder().decode(publicKeyPEM);
			LOGGER.debug("Extracted key decoded: {}", encoded);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
			// The RSA key factory builds an RSA key from X.509 SubjectPublicKeyInfo bytes, so the
			// cast holds for well-formed input; malformed or non-RSA encodings raise
			// InvalidKeySpecException.
			return (RSAPublicKey) keyFactory.generatePublic(keySpec);
		} catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | IllegalArgumentException e) {
			throw new SignatureCheckException(e);
		}
	}

	/**
	 * Holds either the underlying exception as its cause or only a message, as when the resource
	 * is missing.
	 */
	public static class SignatureCheckException extends Exception {
		public SignatureCheckException(final Exception e) {
			super(e);
		}

		public SignatureCheckException(final String message) {
			super(message);
		}
	}
}
