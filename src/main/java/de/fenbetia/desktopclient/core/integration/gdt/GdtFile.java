/*
 * Holds one GDT file as read from disk: its bytes, checksum, creation time, encoding, parsed
 * records and the problems found while reading or checking it. Instances are immutable and are
 * changed only by building a copy through toBuilder, as GdtFileHelper does after parsing and
 * validating. Lookups go through findRecord, which searches the record list by field code, and
 * findValue, which unwraps the typed value.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.commons.ImmutableList;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Class that represents the GdtFile Data.
 */
@SuperBuilder(toBuilder = true)
@Getter
@Jacksonized
public class GdtFile implements Serializable {
    /**
     * As filled by GdtFileHelper.read this is Arrays.toString of the 32 digest bytes, a bracketed
     * list of signed numbers such as "[12, -5, ...]".
     */
    private final String sha256Checksum;
    @Builder.Default
    private final LocalDateTime createdAt = LocalDateTime.now();
    private final String rawFileContent;
    /**
     * Left out of JSON output.
     */
    @JsonIgnore
    private final byte[] binaryFileContent;
    @Builder.Default
    private final String encoding = GdtField.GdtEncoding.IBM_437.getCharsetName();
    private final String fileName;
    private final String fullQualifiedFileName;
    @Builder.Default
    private final boolean valid = true;
    /**
     * Marked transient and JSON-ignored, so neither Java serialization nor Jackson carries the
     * parsed records.
     */
    @Builder.Default
    @JsonIgnore
    private final transient List<GdtFileRecord> records = new ArrayList<>();
    @Builder.Default
    private final ImmutableList<GdtFileProblem> problems = ImmutableList.of();

    /**
     * Linear search that returns the first record whose field code matches; null when none does.
     */
    public GdtFileRecord findRecord(String code) {
        return this.records.stream()
                .filter(r -> r.getGdtField().getCode().equals(code))
                .findFirst()
                .orElse(null);
    }

    /**
     * T is picked by the caller's target type and the cast is unchecked, so assigning to the wrong
     * type fails at the call site with a ClassCastException.
     */
    public <T extends Serializable> T findValue(GdtField field) {
        final GdtFileRecord<T> record = findRecord(field.getCode());
        return record == null ? null : record.value;
    }

    public static class GdtFileRecord<T extends Serializable> implements Serializable {
        private GdtField gdtField;
        @Getter
        private T value;

        public GdtFileRecord(GdtField gdtField, T value) {
            this.gdtField = gdtField;
            this.value = value;
        }

        public GdtField getGdtField() {
            return gdtField;
        }
    }

    /**
     * A JPA-embeddable finding about the file, optionally tied to one field code and its value.
     */
    @Getter
    @Embeddable
    public static class GdtFileProblem implements Serializable {
        /**
         * Severity is ERROR unless a constructor sets it.
         */
        private SEVERITY severity = SEVERITY.ERROR;
        private String gdtFieldCode;
        private String gdtFieldValue;
        private String errorMessage;

        public GdtFileProblem() {
        }

        public GdtFileProblem(SEVERITY severity, String errorMessage) {
            this.errorMessage = errorMessage;
            this.severity = severity;
        }

        /**
         * gdtField must not be null because its code is read here.
         */
        public GdtFileProblem(SEVERITY severity, String errorMessage, GdtField gdtField, String gdtFieldValue) {
            this.severity = severity;
            this.errorMessage = errorMessage;
            this.gdtFieldCode = gdtField.getCode();
            this.gdtFieldValue = gdtFieldValue;
        }

        public GdtFileProblem(SEVERITY severity, String errorMessage, GdtField gdtField) {
            this.severity = severity;
            this.errorMessage = errorMessage;
            this.gdtFieldCode = gdtField.getCode();
        }

        public enum SEVERITY {
            INFO,
            WARN,
            ERROR
        }
    }
}
