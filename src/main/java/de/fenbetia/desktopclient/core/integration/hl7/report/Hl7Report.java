/*
 * Carries the patient, order and document data of one report from Hl7ReportAssembler to
 * Hl7ReportWriter as a record. The assembler fills exactly one of documentBytes and documentPath,
 * matching the document mode, and the writer checks this before encoding. Because one component is
 * an array, equals and hashCode are overridden to compare its content. toString is narrowed so
 * that patient fields stay out of logs. The record keeps the array reference it was given, so
 * changing that array afterwards changes equality and hash.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Objects;

/**
 * Everything one exported report needs: the patient, the order it belongs to
 * and the document itself or where it can be found.
 *
 * @param patientId        the patient identifier (PID-2/PID-3)
 * @param lastName         the patient's last name — may be {@code null}
 * @param firstName        the patient's first name — may be {@code null}
 * @param dateOfBirth      the patient's birthdate — may be {@code null}
 * @param gender           the administrative gender in HL7 coding (M/F/U)
 * @param orderNumber      the order number (ORC-2/OBR-2)
 * @param caseNumber       the case number (PV1-19) — {@code null} if no PV1 is sent
 * @param serviceCode      the service code (OBR-4/OBX-3)
 * @param serviceText      the human-readable service designation
 * @param observedAt       point in time the measurement was recorded — may be {@code null}
 * @param documentBytes    the rendered report as raw PDF bytes for embedding (ED)
 *                         — {@code null} in reference mode
 * @param documentPath     the full path the receiver shall access the PDF with —
 *                         set in reference mode (RP), {@code null} for ED
 */
public record Hl7Report(
        String patientId,
        String lastName,
        String firstName,
        LocalDate dateOfBirth,
        String gender,
        String orderNumber,
        String caseNumber,
        String serviceCode,
        String serviceText,
        LocalDateTime observedAt,
        byte[] documentBytes,
        String documentPath) {

    /** Compares the document by content rather than by array identity. */
    @Override
    public boolean equals(Object obj) {
        // Two reports whose different arrays hold the same PDF bytes are equal here, whereas the
        // generated record equals would compare array references and call them different.
        // Arrays.equals also treats two null arrays as equal, which covers reference-mode reports.
        return obj instanceof Hl7Report other
                && Objects.equals(patientId, other.patientId)
                && Objects.equals(lastName, other.lastName)
                && Objects.equals(firstName, other.firstName)
                && Objects.equals(dateOfBirth, other.dateOfBirth)
                && Objects.equals(gender, other.gender)
                && Objects.equals(orderNumber, other.orderNumber)
                && Objects.equals(caseNumber, other.caseNumber)
                && Objects.equals(serviceCode, other.serviceCode)
                && Objects.equals(serviceText, other.serviceText)
                && Objects.equals(observedAt, other.observedAt)
                && Arrays.equals(documentBytes, other.documentBytes)
                && Objects.equals(documentPath, other.documentPath);
    }

    /**
     * Uses Arrays.hashCode for the document so that reports equal under equals above get equal
     * hashes. Passing the array itself to Objects.hash would hash its identity and break that
     * contract.
     */
    @Override
    public int hashCode() {
        return Objects.hash(patientId, lastName, firstName, dateOfBirth, gender, orderNumber,
                caseNumber, serviceCode, serviceText, observedAt,
                Arrays.hashCode(documentBytes), documentPath);
    }

    /** Leaves out the patient data and prints only the document's size. */
    @Override
    public String toString() {
        // A 2048-byte PDF prints as "documentBytes=2048 bytes". Patient id, names, birthdate,
        // gender, case number and service text are left out entirely, while documentPath is still
        // printed in full.
        return "Hl7Report[orderNumber=" + orderNumber
                + ", serviceCode=" + serviceCode
                + ", observedAt=" + observedAt
                + ", documentBytes=" + (documentBytes == null ? "null" : documentBytes.length + " bytes")
                + ", documentPath=" + documentPath + "]";
    }
}
