/*
 * Value object describing one stored blob by name, checksum, size and creation time. It is
 * embeddable in JPA entities and serializable as JSON. The repository returns it when creating a
 * blob and accepts it to resolve a blob's path.
 */
package de.fenbetia.depositbox;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Embeddable;

import java.time.LocalDateTime;
import java.util.Objects;

@Embeddable
public class BlobFileReference {
    private String blobName;
    private String checksum;
    private long sizeBytes;
    private LocalDateTime createdAt;

    /**
     * A JPA embeddable needs a no-arg constructor; the fields stay null or zero until they are
     * set.
     */
    public BlobFileReference() {
    }

    public BlobFileReference(final String blobName, final String checksum,
                             final long sizeBytes, final LocalDateTime createdAt) {
        this.blobName = blobName;
        this.checksum = checksum;
        this.sizeBytes = sizeBytes;
        this.createdAt = createdAt;
    }

    public String getBlobName() {
        return blobName;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    /**
     * A reference is usable only with a non-blank name, a non-blank checksum and a positive size,
     * so a zero-byte blob counts as invalid. JsonIgnore keeps this derived flag out of the JSON.
     */
    @JsonIgnore
    public boolean isValid() {
        return blobName != null && !blobName.isBlank() && checksum != null && !checksum.isBlank() && sizeBytes > 0;
    }

    /**
     * Equality uses name, checksum and size and leaves out createdAt. Two references to the same
     * content created at different times are therefore equal, and hashCode matches this.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final BlobFileReference that = (BlobFileReference) o;
        return sizeBytes == that.sizeBytes &&
                Objects.equals(blobName, that.blobName) &&
                Objects.equals(checksum, that.checksum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blobName, checksum, sizeBytes);
    }

    @Override
    public String toString() {
        return "BlobFileReference{" +
                "blobName='" + blobName + '\'' +
                ", checksum='" + checksum + '\'' +
                ", sizeBytes=" + sizeBytes +
                ", createdAt=" + createdAt +
                '}';
    }

    /**
     * The setters are package-private, so only code in this package can change a reference after
     * construction.
     */
    void setBlobName(final String blobName) {
        this.blobName = blobName;
    }

    void setChecksum(final String checksum) {
        this.checksum = checksum;
    }

    void setSizeBytes(final long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    void setCreatedAt(final LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }
}
