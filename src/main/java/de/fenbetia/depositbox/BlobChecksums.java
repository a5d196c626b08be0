/*
 * SHA-256 checksums of deposit files and blobs, as lower-case hex.
 */
package de.fenbetia.depositbox;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Streams a file through a fresh digest of the deposit box's checksum algorithm and returns it as
 * lower-case hex; newDigest turns a missing algorithm into an unchecked IllegalStateException.
 */
final class BlobChecksums {

    private BlobChecksums() {
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(DepositBox.CHECKSUM_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(Path file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read gives -1 at end of stream and, with this non-empty buffer, never 0, so the loop
            // ends only there.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
