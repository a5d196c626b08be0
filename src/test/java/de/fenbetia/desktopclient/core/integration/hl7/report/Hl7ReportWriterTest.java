/*
 * Checks that the HL7 report writer shapes its message from the export settings. In reference mode
 * with version 2.4 it writes an ORU^R01 made of MSH, PID and OBR segments, plus an OBX that points
 * at the document path. With MDM_T02 it requires a case number and a non-empty document, and it
 * adds a TXA segment. Segments are split on carriage returns, the HL7 segment separator.
 */
package de.fenbetia.desktopclient.core.integration.hl7.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7DocumentMode;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ExportMessageType;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class Hl7ReportWriterTest {

    /**
     * Fixed send time, so that MSH-7 and the prefix of the message control id can be matched
     * exactly, down to the second.
     */
    private static final LocalDateTime SENT = LocalDateTime.of(2026, 3, 4, 5, 6, 7);

    /**
     * Builds a report for patient P1 with a fixed order, exam code and observation time; only the
     * case number, the document bytes and the document path vary between calls.
     */
    private static Hl7Report report(String caseNumber, byte[] document, String path) {
        return new Hl7Report("P1", "Muster", "Max", LocalDate.of(1960, 1, 2), "M", "ORD-9", caseNumber, "ECG", "Ruhe-EKG",
                LocalDateTime.of(2026, 3, 1, 8, 0), document, path);
    }

    @Test
    void documentModeAndMessageTypeShapeTheMessageAndMissingPartsAreRefused() throws Exception {
        var writer = new Hl7ReportWriter();
        var reference = Hl7ExportSettings.defaults().with(Hl7DocumentMode.REFERENCE).inVersion("2.4");
        var oru = writer.write(report(null, null, "/docs/r.pdf"), reference, SENT);
        var segments = oru.split("\r");
        // The control id is FLOW, then the send time, a dash and twelve word characters, so only
        // the shape of its tail is matched.
        assertTrue(segments[0].matches("MSH\\|\\^~\\\\&\\|FLOW\\|\\|\\|\\|20260304050607\\|\\|ORU\\^R01.*\\|FLOW20260304050607-\\w{12}\\|P\\|2\\.4\\|.*"), segments[0]);
        assertEquals("PID||P1|P1||Muster^Max||19600102|M", segments[1]);
        assertTrue(oru.contains("\rOBR|1|ORD-9||ECG^Ruhe-EKG|||20260301080000|"), oru);
        assertTrue(oru.contains("\rOBX|1|RP|ECG^Ruhe-EKG||/docs/r.pdf^FLOW^AP^PDF||||||F"), oru);

        var mdm = Hl7ExportSettings.defaults().with(Hl7ExportMessageType.MDM_T02);
        // With MDM_T02, a missing case number and an empty document are each refused with
        // IllegalArgumentException; only case number C1 with a one-byte document passes.
        assertThrows(IllegalArgumentException.class, () -> writer.write(report(null, new byte[]{1}, null), mdm, SENT));
        assertThrows(IllegalArgumentException.class, () -> writer.write(report("C1", new byte[0], null), mdm, SENT));
        assertTrue(writer.write(report("C1", new byte[]{1}, null), mdm, SENT).contains("\rTXA|1|Ruhe-EKG|AP|20260301080000|"));
    }
}
