/*
 * Turns one Hl7Report plus resolved Hl7ExportSettings into a pipe-encoded HL7 v2 message string,
 * using HAPI's v2.5.1 model classes. write first validates the report against the settings and
 * creates the message object for the chosen type. The quickstart then lays out MSH, and the
 * segment writers run in order, each setting fields by path through one shared Terser. The
 * message-type switch picks between order/observation segments and event/document segments. The
 * only state kept between calls is the per-thread HapiContext, whose pipe parser both initializes
 * and encodes each message.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.v251.message.MDM_T02;
import ca.uhn.hl7v2.model.v251.message.ORU_R01;
import ca.uhn.hl7v2.util.Terser;

import de.fenbetia.desktopclient.core.integration.hl7.Hl7Contexts;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7DocumentMode;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ExportMessageType;

import io.avaje.inject.Component;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.UUID;

/**
 * Writes one {@link Hl7Report} into one HL7 v2 message — either ORU^R01 or
 * MDM^T02 (see {@link Hl7ExportMessageType}) — with the HAPI terser:
 * initialize the skeleton, then fill MSH, PID, PV1, (ORC/OBR or EVN/TXA) and
 * OBX, and pipe-encode the result.
 *
 * <p>Each thread uses its own HAPI context.
 */
@Component
public final class Hl7ReportWriter {

  /**
   * Second precision, with fractions of a second dropped. Used for MSH-7, MSH-10, EVN-2, OBR-7 and
   * TXA-4.
   */
  private static final DateTimeFormatter HL7_TIMESTAMP =
          DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
  /**
   * Gives yyyyMMdd without separators for PID-7. A LocalDate carries no offset, so none is
   * appended.
   */
  private static final DateTimeFormatter HL7_DATE = DateTimeFormatter.BASIC_ISO_DATE;

  /** Per-thread HAPI context. */
  private final ThreadLocal<HapiContext> context =
          ThreadLocal.withInitial(Hl7Contexts::newContext);

  /**
   * Renders the report into one pipe-encoded message.
   *
   * @param report   the report to export — {@link Hl7ReportAssembler} resolves
   *                 everything including the document (bytes or path)
   * @param settings the resolved export settings
   * @param sentAt   the timestamp for MSH-7, MSH-10 and (MDM^T02) EVN-2
   * @throws HL7Exception on any encoding problem
   */
  public String write(Hl7Report report, Hl7ExportSettings settings, LocalDateTime sentAt)
          throws HL7Exception {
    // Runs before the try block, so its IllegalArgumentException reaches the caller unchanged and
    // is not wrapped in HL7Exception.
    validate(report, settings);
    try {
      // The switch has no default, so adding a constant to Hl7ExportMessageType will not compile
      // until a message class is chosen for it here.
      AbstractMessage message = switch (settings.messageType()) {
        case ORU_R01 -> new ORU_R01();
        case MDM_T02 -> new MDM_T02();
      };
      // Step 1 (quickstart): encoding characters, parser, MSH skeleton
      message.setParser(context.get().getPipeParser());
      // "P" is the processing id that the quickstart writes into MSH-11; writeHeader later sets
      // MSH-11 again to the same value.
      message.initQuickstart(settings.messageType().code(),
              settings.messageType().triggerEvent(), "P");

      // Paths with a dot after the slash, such as /.PID-3, let HAPI search nested groups for the
      // segment. Plain slash paths address segments at the top level of the structure.
      Terser terser = new Terser(message);

      writeHeader(terser, settings, sentAt);   // Step 2
      writePatient(terser, report);            // Step 3
      writeVisit(terser, report);              // PV1
      // ORU^R01 carries the order in ORC/OBR, while MDM^T02 carries document metadata in EVN/TXA.
      // Both then get the same OBX.
      switch (settings.messageType()) {        // Step 4
        case ORU_R01 -> writeOrderObservation(terser, report);
        case MDM_T02 -> writeDocumentNotification(terser, report, sentAt);
      }
      writeObservation(terser, report, settings);       // Step 5

      // Step 6: pipe-encode
      return context.get().getPipeParser().encode(message);
    } catch (HL7Exception e) {
      // HL7Exceptions from HAPI pass through unchanged. Any other exception, for example a
      // NullPointerException from formatting a null sentAt in writeHeader, is wrapped with the
      // message below.
      throw e;
    } catch (Exception e) {
      throw new HL7Exception("Could not build HL7 export message", e);
    }
  }

  /** Fail fast before a half-filled message is encoded. */
  private static void validate(Hl7Report report, Hl7ExportSettings settings) {
    // Only the field the mode needs is checked, so a report holding both bytes and a path passes
    // in either mode.
    if (settings.documentMode() == Hl7DocumentMode.REFERENCE) {
      if (report.documentPath() == null || report.documentPath().isBlank()) {
        throw new IllegalArgumentException("Document mode RP requires a document path");
      }
    } else {
      // An empty array is rejected as well, so an embedded OBX never carries a zero-length
      // document.
      if (report.documentBytes() == null || report.documentBytes().length == 0) {
        throw new IllegalArgumentException("Document mode ED requires document bytes");
      }
    }
    // MDM^T02 has a mandatory PV1 segment
    if (settings.messageType() == Hl7ExportMessageType.MDM_T02
            && (report.caseNumber() == null || report.caseNumber().isBlank())) {
      // The order number is included so the failing export can be found; the case number itself
      // reaches PV1-19 through writeVisit.
      throw new IllegalArgumentException("Message type MDM^T02 requires a case number for "
              + "its mandatory PV1 segment; order " + report.orderNumber() + " has none");
    }
  }

  private void writeHeader(Terser terser, Hl7ExportSettings settings, LocalDateTime sentAt)
          throws HL7Exception {
    // Only the first component, the namespace id, of each HD field from MSH-3 to MSH-6 is set.
    terser.set("/MSH-3-1", settings.sendingApplication());
    terser.set("/MSH-4-1", settings.sendingFacility());
    terser.set("/MSH-5-1", settings.receivingApplication());
    terser.set("/MSH-6-1", settings.receivingFacility());
    terser.set("/MSH-7-1", sentAt.format(HL7_TIMESTAMP));
    terser.set("/MSH-9-1", settings.messageType().code());
    terser.set("/MSH-9-2", settings.messageType().triggerEvent());
    // Built from the same sentAt as MSH-7, so the control id's timestamp matches the message time.
    terser.set("/MSH-10", messageControlId(sentAt));
    terser.set("/MSH-11-1", "P");            // production
    terser.set("/MSH-12-1", settings.hl7Version());
    terser.set("/MSH-18", "UNICODE UTF-8");  // Transport Character Set for ä/ö/ü
  }

  /** Unique per export: timestamp plus a random suffix — no sequence needed. */
  private static String messageControlId(LocalDateTime sentAt) {
    // The result is FLOW, the 14-digit timestamp, a hyphen, and the first 12 hex digits of a
    // random UUID with its dashes removed: 31 characters in all. Two exports in the same second
    // differ only in that suffix.
    return "FLOW" + sentAt.format(HL7_TIMESTAMP) + "-"
            + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
  }

  private void writePatient(Terser terser, Hl7Report report) throws HL7Exception {
    // unindexed == first repetition: the message has only one PID
    terser.set("/.PID-2-1", report.patientId());     // PAT_ID_EXT (deprecated)
    // The same id goes into PID-2 and PID-3, and only its first component is written.
    terser.set("/.PID-3-1", report.patientId());     // IDENTIFIER_LIST
    terser.set("/.PID-5-1", report.lastName());
    terser.set("/.PID-5-2", report.firstName());
    // PID-7 is skipped entirely when no birthdate is known.
    if (report.dateOfBirth() != null) {
      terser.set("/.PID-7-1", report.dateOfBirth().format(HL7_DATE));
    }
    terser.set("/.PID-8", report.gender());          // M/F/U
  }

  private void writeVisit(Terser terser, Hl7Report report) throws HL7Exception {
    // A blank or missing case number leaves PV1-19 unset. For ORU^R01 that is accepted, while
    // validate has already rejected it for MDM^T02.
    if (report.caseNumber() != null && !report.caseNumber().isBlank()) {
      terser.set("/.PV1-19-1", report.caseNumber()); // VISIT_NUMBER
    }
  }

  private void writeOrderObservation(Terser terser, Hl7Report report)
          throws HL7Exception {
    terser.set("/.ORC-1", "RE");                     // observations / performed service
    terser.set("/.ORC-2-1", report.orderNumber());
    // Only one OBR is written, so its set id is always 1.
    terser.set("/.OBR-1", "1");
    terser.set("/.OBR-2-1", report.orderNumber());
    terser.set("/.OBR-4-1", report.serviceCode());
    terser.set("/.OBR-4-2", report.serviceText());
    if (report.observedAt() != null) {
      terser.set("/.OBR-7-1", report.observedAt().format(HL7_TIMESTAMP));
    }
    terser.set("/.OBR-25", "F");                     // final
  }

  private void writeDocumentNotification(Terser terser, Hl7Report report,
                                         LocalDateTime sentAt) throws HL7Exception {
    // EVN-1 repeats the trigger event, and EVN-2 uses sentAt, the same time as MSH-7.
    terser.set("/EVN-1", "T02");
    terser.set("/EVN-2-1", sentAt.format(HL7_TIMESTAMP));
    terser.set("/TXA-1", "1");                       // SET_ID
    terser.set("/TXA-2", report.serviceText());      // DOCUMENT_TYPE (mandatory)
    terser.set("/TXA-3", "AP");                      // document content presentation
    if (report.observedAt() != null) {
      terser.set("/TXA-4-1", report.observedAt().format(HL7_TIMESTAMP));
    }
    // The order number is reused as the document number, which links the document to its order.
    terser.set("/TXA-12-1", report.orderNumber());   // document number
    terser.set("/TXA-17", "AV");                     // available — content is in OBX
  }

  private void writeObservation(Terser terser, Hl7Report report,
                                Hl7ExportSettings settings) throws HL7Exception {
    terser.set("/.OBX-1", "1");
    // The mode's value type must agree with the OBX-5 layout chosen below, since both derive from
    // the same documentMode.
    terser.set("/.OBX-2", settings.documentMode().hl7ValueType());
    terser.set("/.OBX-3-1", report.serviceCode());
    terser.set("/.OBX-3-2", report.serviceText());
    // The ED layout is source application, type AP, subtype PDF, encoding Base64, then the data.
    // Example: a 3-byte document becomes 4 Base64 characters in OBX-5-5.
    if (settings.documentMode() == Hl7DocumentMode.EMBEDDED_BASE64) {
      terser.set("/.OBX-5-1", settings.sendingApplication());
      terser.set("/.OBX-5-2", "AP");
      terser.set("/.OBX-5-3", "PDF");
      terser.set("/.OBX-5-4", "Base64");
      terser.set("/.OBX-5-5", Base64.getEncoder().encodeToString(report.documentBytes()));
    } else {
      // The RP layout is pointer, application id, type AP, subtype PDF. The pointer is the path
      // Hl7ReportAssembler copied the PDF to.
      terser.set("/.OBX-5-1", report.documentPath());  // PDF path, RP
      terser.set("/.OBX-5-2", settings.sendingApplication());
      terser.set("/.OBX-5-3", "AP");
      terser.set("/.OBX-5-4", "PDF");
    }
    terser.set("/.OBX-11", "F");                     // result status: final
  }
}
