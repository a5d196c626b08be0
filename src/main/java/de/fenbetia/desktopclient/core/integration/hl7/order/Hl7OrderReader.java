/*
 * Parses an ER7 order message and reads its fields into an order record. The payload's line
 * endings are normalized, the message is parsed generically with the calling thread's HAPI
 * context, the order segments are counted across all nested groups, and each field is read with a
 * Terser from a list of candidate paths where the first non-blank value wins. HL7 timestamps are
 * parsed by character position: a date needs at least eight characters, and a date-time may carry
 * a trailing UTC offset, else the system default zone applies. Any failure surfaces as an
 * HL7Exception.
 */
package de.fenbetia.desktopclient.core.integration.hl7.order;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.util.Terser;

import de.fenbetia.desktopclient.core.integration.hl7.Hl7Contexts;

import io.avaje.inject.Component;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an HL7 order request out of an ER7 payload into an {@link Hl7Order}.
 * <p>
 * The message is parsed generically and the well-known HL7 paths are read with the
 * {@link Terser}: PID for the patient, ORC and OBR for the service and the scheduling, PV1 and
 * MSH for case number and message metadata. Candidate paths are tried in order of preference
 * and the first non-blank value wins. Both a local and an offset-qualified date-time are read.
 */
@Component
public final class Hl7OrderReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(Hl7OrderReader.class);

    /**
     * PID-2 is tried before PID-3, so PID-3 is used only when PID-2 is absent or blank.
     */
    private static final List<String> PATIENT_ID = List.of("/.PID-2-1", "/.PID-3-1");

    private static final List<String> LAST_NAME = List.of("/.PID-5-1");

    private static final List<String> FIRST_NAME = List.of("/.PID-5-2");

    private static final List<String> DATE_OF_BIRTH = List.of("/.PID-7-1");

    private static final List<String> GENDER = List.of("/.PID-8");

    // OBR-4 carries the service identifier (code^text)
    private static final List<String> SERVICE_CODE = List.of("/.OBR-4-1");

    private static final List<String> SERVICE_TEXT = List.of("/.OBR-4-2");

    // Requested scheduling: OBR-36 and, as a fallback, the timing quantity's start date/time
    private static final List<String> SCHEDULED_DATE_TIME = List.of("/.OBR-36", "/.TQ1-7");

    // Placer order number, from ORC-2 or OBR-2
    private static final List<String> ORDER_NUMBER = List.of("/.ORC-2-1", "/.OBR-2-1");

    private static final List<String> ORDER_CONTROL = List.of("/.ORC-1");

    /**
     * The segment names whose counts decide the order count.
     */
    private static final List<String> ORDER_SEGMENTS = List.of("ORC", "OBR");

    private static final List<String> MESSAGE_CODE = List.of("/.MSH-9-1");

    private static final List<String> TRIGGER_EVENT = List.of("/.MSH-9-2");

    /**
     * Falls back to the whole MSH-12 field when its first component yields no value.
     */
    private static final List<String> DECLARED_VERSION = List.of("/.MSH-12-1", "/.MSH-12");

    // Case number (PV1-19) as transmitted
    private static final List<String> CASE_NUMBER = List.of("/.PV1-19-1");

    // Ordering provider, from ORC-12 or OBR-16
    private static final List<String> REQUESTING_PHYSICIAN = List.of("/.ORC-12-2", "/.OBR-16-2");

    // Only the first component of MSH-3/4 is read
    private static final List<String> SENDING_APPLICATION = List.of("/MSH-3-1");

    private static final List<String> SENDING_FACILITY = List.of("/MSH-4-1");

    // One HapiContext per reading thread
    private final ThreadLocal<HapiContext> context = ThreadLocal.withInitial(Hl7Contexts::newContext);

    /**
     * Parses the given ER7 payload and reads out the HL7 terms of the order.
     * <p>
     * An {@link HL7Exception} is thrown as is; any other failure is wrapped in one.
     *
     * @param er7 the HL7 v2 message in ER7 wire format
     *
     * @return the parsed order (never null)
     *
     * @throws HL7Exception when the message cannot be parsed or read
     */
    public Hl7Order read(final String er7) throws HL7Exception {

        try {

            // The context comes from the thread-local, so the parser is never shared between
            // threads.
            final Parser parser = context.get().getGenericParser();
            // Normalise CR/LF and LF line terminators to the CR segment separator
            final Message message = parser.parse(er7
                    .replace("\r\n", "\r")
                    .replace("\n", "\r"));

            // Counting walks the parsed structure itself and does not depend on the Terser created
            // next.
            int orderCount = countOrders(message);

            final Terser terser = new Terser(message);

            final String serviceCode = first(terser, SERVICE_CODE);
            final String serviceText = first(terser, SERVICE_TEXT);

            return new Hl7Order(first(terser, PATIENT_ID),
                    first(terser, LAST_NAME),
                    first(terser, FIRST_NAME),
                    parseDate(first(terser, DATE_OF_BIRTH)),
                    first(terser, GENDER),
                    serviceCode,
                    serviceText,
                    parseDateTime(first(terser, SCHEDULED_DATE_TIME)),
                    first(terser, ORDER_NUMBER),
                    first(terser, CASE_NUMBER),
                    first(terser, REQUESTING_PHYSICIAN),
                    first(terser, SENDING_APPLICATION),
                    first(terser, SENDING_FACILITY),
                    messageType(terser),
                    first(terser, DECLARED_VERSION),
                    first(terser, ORDER_CONTROL),
                    orderCount);

        } catch (final Exception e) {
            // An HL7Exception passes through unchanged; anything else, such as a parse error in a
            // timestamp or offset, is wrapped so callers handle a single exception type.
            if (e instanceof final HL7Exception hl7) {
                throw hl7;
            }
            throw new HL7Exception("Could not read HL7 order", e);
        }
    }

    /**
     * Counts the orders in the message as the larger of the {@code ORC} and the {@code OBR}
     * segment counts, with a floor of one.
     */
    private static int countOrders(final Message message) throws HL7Exception {
        // Example: two ORC and three OBR segments give three; a message with neither still gives
        // one.
        int count = 0;
        for (final String segment : ORDER_SEGMENTS) {
            count = Math.max(count, countSegments(message, segment));
        }
        return Math.max(count, 1);
    }

    /**
     * Recurses into nested groups and counts every repetition returned by getAll, so segments at
     * any depth are included.
     */
    private static int countSegments(final Group group, final String name) throws HL7Exception {
        int count = 0;
        for (final String child : group.getNames()) {
            for (final Structure structure : group.getAll(child)) {
                if (structure instanceof final Group nested) {
                    count += countSegments(nested, name);
                } else if (name.equals(structure.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Composite message type as transmitted: {@code type^trigger}, e.g. {@code OML^O21}, or just
     * the type when no trigger event is present.
     */
    private static String messageType(final Terser terser) {
        // Without a message code the type is null even when a trigger event is present.
        final String code = first(terser, MESSAGE_CODE);
        if (code == null) {
            return null;
        }
        final String event = first(terser, TRIGGER_EVENT);
        // Example: code "OML" and event "O21" give "OML^O21"; a missing event gives "OML".
        return event == null ? code : code + "^" + event;
    }

    /**
     * Returns the value of the first candidate path that resolves to a non-blank value, so an empty
     * leading candidate does not shadow a later one.
     */
    private static String first(final Terser terser, final List<String> candidatePaths) {
        for (final String path : candidatePaths) {
            try {
                final String value = terser.get(path);
                // Blank values are skipped like missing ones, so an empty earlier candidate does
                // not hide a later one.
                if (value == null || value.isBlank()) {
                    continue;
                }
                // Returned values are trimmed of surrounding whitespace.
                return value.trim();
            } catch (final HL7Exception e) {
                // Path not resolvable in this message; try the next one
                LOGGER.trace("Path {} not resolvable in this message: {}", path, e.getMessage());
            }
        }
        // Null when no candidate yields a non-blank value.
        return null;
    }

    // An HL7 timestamp may carry fewer fractions than any fixed-length parser assumes, so the
    // well-defined positional rules are applied instead.
    @SuppressWarnings("java:S109")
    private static LocalDate parseDate(final String hl7Timestamp) {
        // Strings shorter than eight characters give null; longer ones are cut to their first
        // eight, so "19800512103000" gives 1980-05-12. Non-numeric or impossible dates throw, and
        // read wraps the error.
        if (hl7Timestamp == null || hl7Timestamp.length() < 8) {
            return null;
        }
        return LocalDate.parse(hl7Timestamp.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
    }

    // An HL7 timestamp may carry fewer fractions than any fixed-length parser assumes, so the
    // well-defined positional rules are applied instead.
    @SuppressWarnings("java:S109")
    private static Instant parseDateTime(final String hl7Timestamp) {
        // Timestamps shorter than eight characters mean no scheduled time.
        if (hl7Timestamp == null || hl7Timestamp.length() < 8) {
            return null;
        }
        // A date-time may carry an explicit UTC offset (e.g. "202606101030+0200"); without one the
        // value is taken to be in the installation's zone.
        final int offsetAt = indexOfOffset(hl7Timestamp);
        // Example: "202606101030+0200" has its offset at index 12, so the local part is
        // "202606101030" and the zone is +02:00.
        final String local = offsetAt < 0 ? hl7Timestamp : hl7Timestamp.substring(0, offsetAt);
        final ZoneId zone = offsetAt < 0 ? ZoneId.systemDefault() : ZoneOffset.of(hl7Timestamp.substring(offsetAt));

        // The local part always has at least eight characters here, because the offset search
        // starts at index 8, so parseDate does not return null.
        final LocalDate date = parseDate(local);
        final LocalDateTime dateTime;
        // With fewer than ten local characters the time is midnight; an hour-only value such as
        // "2026061010" keeps its hour with zero minutes.
        if (local.length() < 10) {
            dateTime = date.atStartOfDay();
        } else {
            final int hour = Integer.parseInt(local.substring(8, 10));
            final int minute = local.length() >= 12 ? Integer.parseInt(local.substring(10, 12)) : 0;
            // Seconds default to zero; any characters after the seconds, such as fractions, are
            // ignored.
            final int second = local.length() >= 14 ? Integer.parseInt(local.substring(12, 14)) : 0;
            dateTime = date.atTime(hour, minute, second);
        }
        // Example: 2026-06-10 10:30 at +02:00 becomes the instant 08:30 UTC.
        return dateTime.atZone(zone).toInstant();
    }

    // UTC offsets may start with '-', but never before the local date, so the search window can
    // start after the YYYYMMDD part of the timestamp.
    @SuppressWarnings("java:S109")
    private static int indexOfOffset(final String hl7Timestamp) {
        // Returns the first '+' or '-' at or after index 8, or -1 when the timestamp has no
        // offset.
        for (int i = 8; i < hl7Timestamp.length(); i++) {
            final char sign = hl7Timestamp.charAt(i);
            if (sign == '+' || sign == '-') {
                return i;
            }
        }
        return -1;
    }
}
