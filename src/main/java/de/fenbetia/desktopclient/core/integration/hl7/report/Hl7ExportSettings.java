/*
 * Holds the fixed header and format choices for one HL7 export. Their values come from the
 * configured Hl7Settings and can then be narrowed per message. from reads each getter once.
 * addressedTo and inVersion replace the receiver fields or the version only when the new value is
 * non-blank, which orFallback decides. The two with overloads replace the message type or the
 * document mode unconditionally. Every adjuster builds a new record, so a shared instance is never
 * changed by another caller's adjustments.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7DocumentMode;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ExportMessageType;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;

/**
 * The resolved settings of one export.
 *
 * <p>This is a pure value object; the {@code addressedTo}, {@code inVersion}
 * and {@code with} methods return adjusted copies.
 *
 * @param messageType         the HL7 message type to produce
 * @param documentMode        how the document is carried in the message
 * @param sendingApplication  MSH-3
 * @param sendingFacility     MSH-4
 * @param receivingApplication MSH-5
 * @param receivingFacility   MSH-6
 * @param hl7Version          MSH-12
 */
public record Hl7ExportSettings(
        Hl7ExportMessageType messageType,
        Hl7DocumentMode documentMode,
        String sendingApplication,
        String sendingFacility,
        String receivingApplication,
        String receivingFacility,
        String hl7Version) {

    /** Builds export settings from the given HL7 configuration */
    public static Hl7ExportSettings from(Hl7Settings settings) {
        // Each value is read once here, so later changes to the Hl7Settings object do not reach
        // this record.
        return new Hl7ExportSettings(
                settings.getExportMessageType(),
                settings.getDocumentMode(),
                settings.getSendingApplication(),
                settings.getSendingFacility(),
                settings.getReceivingApplication(),
                settings.getReceivingFacility(),
                settings.getHl7Version());
    }

    /**
     * Settings built from the defaults of {@link Hl7Settings} alone.
     */
    public static Hl7ExportSettings defaults() {
        // Depends only on what the builder yields without any setter calls, so no loaded
        // configuration is needed.
        return from(Hl7Settings.builder().build());
    }

    /**
     * Like this instance, but addressed to the given receiving application and
     * facility (MSH-5 and MSH-6). A blank value is not copied through; the
     * configured receiver is kept instead.
     *
     * @param application the receiving application
     * @param facility    the receiving facility
     */
    public Hl7ExportSettings addressedTo(String application, String facility) {
        // Each argument falls back on its own. For example, addressedTo("LAB", " ") replaces the
        // receiving application with LAB but keeps the configured receiving facility. Sender,
        // message type, mode and version pass through unchanged.
        return new Hl7ExportSettings(messageType, documentMode,
                sendingApplication, sendingFacility,
                orFallback(application, receivingApplication),
                orFallback(facility, receivingFacility), hl7Version);
    }

    /**
     * Like this instance, but in the given HL7 version (MSH-12). A blank version
     * is not copied through; the configured version is kept instead.
     */
    public Hl7ExportSettings inVersion(String version) {
        // Example: inVersion(null) or inVersion("") returns a record equal to this one.
        return new Hl7ExportSettings(messageType, documentMode,
                sendingApplication, sendingFacility, receivingApplication, receivingFacility,
                orFallback(version, hl7Version));
    }

    /**
     * Null, empty and whitespace-only values all count as missing, since isBlank covers the last
     * two. The configured value is returned as is, so if it is null itself the result is still
     * null.
     */
    private static String orFallback(String derived, String configured) {
        return derived == null || derived.isBlank() ? configured : derived;
    }

    /** Like this instance, but with another message type. */
    public Hl7ExportSettings with(Hl7ExportMessageType type) {
        // Unlike addressedTo, no null or blank check applies here, and the argument is stored as
        // given.
        return new Hl7ExportSettings(type, documentMode, sendingApplication, sendingFacility,
                receivingApplication, receivingFacility, hl7Version);
    }

    /** Like this instance, but with another document mode. */
    public Hl7ExportSettings with(Hl7DocumentMode mode) {
        // Only the setting changes here, not the report's document. Hl7ReportWriter.validate later
        // checks that the report holds bytes or a path matching the chosen mode.
        return new Hl7ExportSettings(messageType, mode, sendingApplication, sendingFacility,
                receivingApplication, receivingFacility, hl7Version);
    }
}
