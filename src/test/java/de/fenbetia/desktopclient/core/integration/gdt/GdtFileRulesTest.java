/*
 * Checks the GDT file rules without a running program. GdtParser reads byte arrays under default
 * settings, and each problem it reports is flattened to a "SEVERITY message" string. GdtExporter
 * writes into a byte stream that is then parsed back. GdtExportFileNaming hands out numbered names
 * in a temporary folder. Test data comes from the gdt helper of GdtIntegrationTest, so each length
 * prefix counts itself, the code, the value and CR LF.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import static de.fenbetia.desktopclient.core.integration.gdt.GdtIntegrationTest.gdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Field lengths, charsets and export file names of GDT files. */
class GdtFileRulesTest {

    static final GdtSettings SETTINGS = GdtSettings.builder().build();

    static GdtFile parse(byte[] content) throws IOException {
        return new GdtParser(SETTINGS).parse(GdtFile.builder().fileName("f.gdt").binaryFileContent(content).build());
    }

    /**
     * Joins severity and message so that a whole problem list can be compared with one
     * assertEquals, in the order the parser reported the problems.
     */
    static List<String> problems(GdtFile file) {
        return file.getProblems().stream().map(p -> p.getSeverity() + " " + p.getErrorMessage()).toList();
    }

    @Test
    void parserTakesTheCharsetFromField9206AndChecksEachLineLength() throws IOException {
        // 9206 = 3 is ISO 8859-1; the last line has no line break and still counts
        var latin = parse((gdt("8000", "6302", "9206", "3", "3101", "Müller", "3103", "01021970") + "0123000P42")
                .getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("ISO-8859-1", latin.getEncoding());
        assertEquals("Müller", latin.findValue(GdtField.FK_3101));
        // 3103 is read as day, month, year, so "01021970" becomes the first of February.
        assertEquals(LocalDate.of(1970, 2, 1), latin.findValue(GdtField.FK_3103));
        assertEquals("P42", latin.findValue(GdtField.FK_3000));
        // The prefix 012 promises 3+4+3+2 = 12 characters, but the unterminated last line has only
        // 10, so the parser warns instead of rejecting the file.
        assertEquals(List.of("WARN Invalid character count. Expected: 12, actual: 10"), problems(latin));

        // without 9206 the configured IBM437 applies; LF alone is one character short; a blank line is skipped
        var fallback = parse("0123000P42\r\n\n0153101Müller\n0143623 64,5\r\n".getBytes(Charset.forName("IBM437")));
        assertEquals("IBM437", fallback.getEncoding());
        assertEquals("Müller", fallback.findValue(GdtField.FK_3101));
        // " 64,5" is read as 64.5 despite its leading space and decimal comma.
        assertEquals(64.5f, (Float) fallback.findValue(GdtField.FK_3623));
        // "0153101Müller" is 13 characters, and a lone LF adds 1 where the prefix counts 2 for CR
        // LF, so 14 falls short of 15. The 3000 and 3623 lines end in CR LF and raise nothing.
        assertEquals(List.of("WARN Encoding not present. Switch to default encoding.",
                "WARN Invalid character count. Expected: 15, actual: 14"), problems(fallback));
        // Warnings alone leave the file valid.
        assertTrue(fallback.isValid());
    }

    @Test
    void exporterWritesTheImportCharsetSplitsLongReportLinesAndCountsTheWholeFile() throws IOException {
        var asciiOrder = parse(gdt("8000", "6302", "9206", "1", "3000", "P42").getBytes(StandardCharsets.US_ASCII));
        var bytes = new ByteArrayOutputStream();
        // The charset field 9206 is taken from the parsed order, so the result is written in
        // US-ASCII.
        GdtFile written = new GdtExporter(GdtFile.builder().build(), SETTINGS)
                .appendDefaultExportFields(asciiOrder)
                .appendPatientId("P42")
                .appendReportLine("Befund für Müller\n\n" + "x".repeat(1000))
                .write(bytes);
        var text = bytes.toString(StandardCharsets.US_ASCII);
        var lines = text.split("\r\n");
        // In ASCII the umlauts become "ue", giving 19 characters and 3+4+19+2 = 28, and the
        // report's empty line is dropped. A 3-digit prefix caps a line at 999 = 3+4+990+2, so the
        // 1000 x's split into 990 and 10, the second line being 3+4+10+2 = 19. The 8100 line holds
        // the total byte count, its own 14 bytes included.
        assertEquals(List.of("01380006310", "01092061", "014921802.10", "0123000P42", "0286220Befund fuer Mueller",
                "9996220" + "x".repeat(990), "0196220" + "x".repeat(10), "0148100%05d".formatted(bytes.size())), List.of(lines));
        assertTrue(text.endsWith("\r\n"));
        assertEquals("ASCII", written.getEncoding());

        // read back, every length prefix matches
        var back = parse(bytes.toByteArray());
        assertEquals("P42", back.findValue(GdtField.FK_3000));
        // Every prefix the exporter wrote agrees with its line, so reading back gives no problems.
        assertEquals(List.of(), problems(back));
    }

    @Test
    void numberedExportTakesTheNumberAfterTheHighestAndWrapsAround(@TempDir Path dir) throws IOException {
        // Only "r." plus three digits counts, so r.gdt, r.42, other.007 and r.003.x.tmp are
        // ignored. The highest is 003, and the next number is 4, not 43.
        for (var name : List.of("r.003", "r.001", "r.gdt", "r.42", "other.007", "r.003.x.tmp")) {
            Files.createFile(dir.resolve(name));
        }
        assertEquals(OptionalInt.of(4), GdtExportFileNaming.allocate(dir, "r"));
        Files.createFile(dir.resolve("r.999"));
        // After r.999 the count wraps around. 001 is taken, so the answer is 2, which also shows
        // that 000 is not handed out.
        assertEquals(OptionalInt.of(2), GdtExportFileNaming.allocate(dir, "r"));
        // Fills 002 to 998. With 001 and 999 already present, every number is taken, and allocate
        // returns empty rather than reusing a name.
        for (int n = 2; n < 999; n++) {
            Files.writeString(dir.resolve(GdtExportFileNaming.numberedFileName("r", n)), "");
        }
        assertEquals(OptionalInt.empty(), GdtExportFileNaming.allocate(dir, "r"));
    }
}
