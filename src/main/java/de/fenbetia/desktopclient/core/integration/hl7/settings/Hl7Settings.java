/*
 * Holds the HL7 v2 exchange settings as one immutable value embedded in the client configuration.
 * Instances come from the Lombok super-builder, which Jackson uses too, so a field missing from the
 * JSON keeps its @Builder.Default value and Hl7Settings.builder().build() is a usable default.
 * Besides the plain values it answers the inbound guards: accepted message type, supported version
 * and the job type a service code or text maps to. The two comparison signatures decide when the
 * inbound transport or the export poll timer restarts.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.rx.state.IEntity;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode
@Embeddable
public class Hl7Settings implements Serializable, IEntity {

    /**
     * Fixed id: there is exactly one HL7 settings object, the one in the client configuration.
     */
    public static final String HL7_SETTINGS_ID = "hl7Settings";

    /**
     * Versions (MSH-12) an inbound order may declare; sorted so messages list them in order.
     */
    public static final Set<String> SUPPORTED_INBOUND_VERSIONS =
            Collections.unmodifiableSortedSet(new TreeSet<>(List.of("2.3", "2.3.1", "2.4", "2.5", "2.5.1")));

    @Builder.Default
    private final Hl7Transport transport = Hl7Transport.FILE_DROP;

    /**
     * MSH-12 of exported messages unless the order declared its own version.
     */
    @Builder.Default
    private final String hl7Version = "2.5.1";

    /**
     * Message types as CODE^EVENT, e.g. "ORM^O01".
     */
    @Builder.Default
    private final ImmutableList<String> acceptedMessageTypes = ImmutableList.of("ORM^O01", "OML^O21");

    /**
     * Java charset name for inbound messages without MSH-18; outbound files are UTF-8.
     */
    @Builder.Default
    private final String fallbackCharset = "UTF-8";

    private final boolean sendAcknowledgement;

    @Builder.Default
    private final Hl7ExportMessageType exportMessageType = Hl7ExportMessageType.ORU_R01;

    @Builder.Default
    private final Hl7DocumentMode documentMode = Hl7DocumentMode.EMBEDDED_BASE64;

    @Builder.Default
    private final String sendingApplication = "FLOW";

    private final String sendingFacility;

    private final String receivingApplication;

    private final String receivingFacility;

    /**
     * Service codes or texts (OBR-4) that order an ABPM, separated by comma or semicolon.
     */
    private final String abpmServiceCodes;

    /**
     * Service codes or texts (OBR-4) that order an ECG, separated by comma or semicolon.
     */
    private final String ecgServiceCodes;

    @Builder.Default
    @Embedded
    private final Hl7FileDropSettings fileDrop = Hl7FileDropSettings.builder().build();

    /**
     * How long a job may stay queued for export before it gets a transmission issue.
     */
    @Builder.Default
    @Transient
    private final Duration failedExportAlertDelay = Duration.ofMinutes(15);

    @Builder.Default
    @Transient
    private final Duration pollJobListForExportInitialDelay = Duration.ofSeconds(5);

    @Builder.Default
    @Transient
    private final Duration pollJobListForExportInterval = Duration.ofSeconds(30);

    @JsonIgnore
    @Override
    public String getId() {
        return HL7_SETTINGS_ID;
    }

    /**
     * Whether a message of this type is accepted. The type is "CODE^EVENT" as read, or just "CODE"
     * when the message has no trigger event; then any accepted type with that code matches.
     */
    public boolean accepts(String messageType) {
        if (messageType == null || messageType.isBlank() || acceptedMessageTypes == null) {
            return false;
        }
        String type = messageType.trim();
        return acceptedMessageTypes.stream()
                .filter(accepted -> accepted != null)
                .map(String::trim)
                .anyMatch(accepted -> accepted.equalsIgnoreCase(type)
                        || (!type.contains("^") && accepted.toUpperCase().startsWith(type.toUpperCase() + "^")));
    }

    public boolean supportsVersion(String declaredVersion) {
        return declaredVersion != null && SUPPORTED_INBOUND_VERSIONS.contains(declaredVersion.trim());
    }

    /**
     * Maps an order's service code, or failing that its service text, to the job type whose
     * configured codes contain it (case-insensitive); ABPM is checked before ECG.
     */
    public Optional<JobType> resolveJobType(String serviceCode, String serviceText) {
        for (String candidate : Arrays.asList(serviceCode, serviceText)) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            if (listed(abpmServiceCodes, candidate)) {
                return Optional.of(JobType.ABPM);
            }
            if (listed(ecgServiceCodes, candidate)) {
                return Optional.of(JobType.ECG);
            }
        }
        return Optional.empty();
    }

    private static boolean listed(String codes, String candidate) {
        return codes != null && Arrays.stream(codes.split("[,;]"))
                .map(String::trim)
                .anyMatch(code -> !code.isEmpty() && code.equalsIgnoreCase(candidate.trim()));
    }

    /**
     * Everything the inbound transport is built from; Arrays.asList because values may be null.
     */
    public List<Object> comparisonSignatureImport() {
        return Arrays.asList(transport, fallbackCharset, fileDrop == null ? null : fileDrop.getImportDirectory(),
                fileDrop == null ? null : fileDrop.getQuarantineDirectory(),
                fileDrop == null ? null : fileDrop.getImportDirectoryPollingInterval());
    }

    public List<Object> comparisonSignaturePollExport() {
        return Arrays.asList(pollJobListForExportInitialDelay, pollJobListForExportInterval);
    }
}
