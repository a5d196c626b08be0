/*
 * Turns raw GDT bytes into typed field records in two passes over the same byte array. The first
 * pass reads the bytes as IBM 437 only to find field 9206 and pick the charset, falling back to
 * the settings' encoding with a warning. The second pass decodes with that charset, splits lines
 * by hand on CR, LF or CR/LF, and checks each line's three-digit length prefix. It then maps the
 * four-character field code to a GdtField and converts the value by field type. Problems
 * accumulate on top of those the file already had, and the result is a rebuilt copy of the input.
 * It relies on gdtSettings, logger and the date and time formatters inherited from GdtConversion.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import de.fenbetia.commons.ImmutableList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for GDT files.
 *
 * The parser is responsible for interpreting the GDT data format and converting it into a structured
 * record representation. It returns a copy of the given gdt file model.
 */

public class GdtParser extends GdtConversion {

    /**
     * Line layout: characters 0–2 hold the line length, 3–6 the field code, and everything from
     * index 7 on is the value.
     */
    public static final int FIELD_HEADER_START_INDEX = 3;
    public static final int FIELD_HEADER_END_INDEX = 7;

    public static final int LINE_CHARACTER_COUNT_START_INDEX = 0;
    public static final int LINE_CHARACTER_COUNT_END_INDEX = 3;

    // Charset used to read GDT files before the encoding is known (field 9206).
    private static final String LOOKUP_ENCODING = GdtField.GdtEncoding.IBM_437.getCharsetName();
    // Bytes the configured encoding cannot decode are replaced with this marker.
    private static final String UNDECODABLE_REPLACEMENT = "?";

    public GdtParser(GdtSettings gdtSettings) {
        super(gdtSettings);
    }

    /**
     * Parses a GDT file and returns a structured representation.
     *
     * @return A copy of the given file with encoding, records, problems and raw content set.
     */
    public <T extends GdtFile> T parse(T gdtFile) throws IOException {
        List<GdtFile.GdtFileRecord> records = new ArrayList<>();
        // Seeded with the file's existing problems so earlier findings survive into the returned
        // copy.
        List<GdtFile.GdtFileProblem> problems = new ArrayList<>(gdtFile.getProblems());
        StringBuilder fullContent = new StringBuilder();

        // Must run before decoding, since the charset chosen here drives the reader below.
        String encoding = detectEncoding(gdtFile, problems);

        // Lines are split on CR, LF or CR/LF on the character level, not via BufferedReader.readLine().
        try (var reader = new BufferedReader(
            new InputStreamReader(new ByteArrayInputStream(gdtFile.getBinaryFileContent()), markingDecoder(encoding)))) {
            StringBuilder currentLine = new StringBuilder();
            int lastChar = -1;
            int ch;
            // A last line without a line break is handled once more at the end of the input.
            while ((ch = reader.read()) != -1 || !currentLine.isEmpty()) {
                char c = (char) ch;
                if (ch != -1) {
                    currentLine.append(c);
                    fullContent.append(c);
                }
                boolean isLineEnd = false;
                String lineEnding = "";
                if (c == '\n') {
                    // Line ends with LF or CR/LF; cut off the line ending.
                    if (lastChar == '\r') {
                        lineEnding = "\r\n";
                        currentLine.setLength(currentLine.length() - 2);
                    } else {
                        lineEnding = String.valueOf('\n');
                        currentLine.setLength(currentLine.length() - 1);
                    }
                    isLineEnd = true;
                } else if (c == '\r') {
                    // If the line ends with CR, check for following LF. If present, append it.
                    reader.mark(1);
                    int nextChar = reader.read();
                    if (nextChar == '\n') {
                        // The LF goes into both buffers, so the raw content keeps the full line
                        // ending; it is stripped from currentLine below.
                        currentLine.append((char) nextChar);
                        fullContent.append((char) nextChar);
                        lineEnding = "\r\n";
                        ch = nextChar; // so a following LF starts a line of its own
                    } else {
                        // If not followed by LF, wind back.
                        reader.reset();
                        lineEnding = String.valueOf('\r');
                    }
                    isLineEnd = true;
                    // Remove the line ending from the current line.
                    currentLine.setLength(currentLine.length() - lineEnding.length());
                } else if (ch == -1) {
                    isLineEnd = true;
                }
                if (isLineEnd) {
                    String line = currentLine.toString();
                    // The expected count includes the line ending. Example: "0131234abcd" is 11
                    // characters; followed by CR/LF it is 13 and matches the prefix 013. Followed
                    // by LF alone it is 12, which adds a WARN problem, but the line is still
                    // parsed.
                    int actualLength = line.length() + lineEnding.length();

                    try {
                        // Lines under 4 characters are skipped with no record and no problem.
                        // Lines of 4 to 6 characters fail at the code substring and end up as an
                        // ERROR problem.
                        if (line.length() >= 4) {
                            // A non-numeric prefix throws NumberFormatException, which the catch
                            // below turns into an ERROR problem; no record is then added for the
                            // line.
                            int expectedCharacterCount = Integer.parseInt(line.substring(LINE_CHARACTER_COUNT_START_INDEX,
                                LINE_CHARACTER_COUNT_END_INDEX));
                            if (expectedCharacterCount != actualLength) {
                                logger.warn("Length information of record data invalid: expected: {}, actual: {}, length of lineEnding: {}",
                                    expectedCharacterCount, actualLength, lineEnding);
                                problems.add(new GdtFile.GdtFileProblem(GdtFile.GdtFileProblem.SEVERITY.WARN,
                                    "Invalid character count. Expected: " + expectedCharacterCount + ", actual: " + actualLength));
                            }

                            String key = line.substring(FIELD_HEADER_START_INDEX, FIELD_HEADER_END_INDEX).trim();
                            String valueRaw = line.substring(FIELD_HEADER_END_INDEX).trim();

                            // Codes with no matching GdtField are dropped silently, without a
                            // problem entry.
                            GdtField gdtField = findFieldByCode(key);
                            if (gdtField != null) {
                                Serializable value = castToType(valueRaw, gdtField.getType());
                                records.add(new GdtFile.GdtFileRecord(gdtField, value));
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("Parse error on line: '{}'", line + lineEnding, e);
                        problems.add(new GdtFile.GdtFileProblem(GdtFile.GdtFileProblem.SEVERITY.ERROR,
                            "Parse error on line: " + line));
                    }
                    // Clears the buffer so the next line starts empty; fullContent is never reset.
                    currentLine.setLength(0);
                }
                lastChar = ch;
            }
        }

        return (T) gdtFile.toBuilder()
            .encoding(encoding)
            .records(records)
            .problems(ImmutableList.copyOf(problems))
            .rawFileContent(fullContent.toString())
            .build();
    }

    /**
     * A decoder for the GDT encoding which never throws, but replaces bytes the charset
     * cannot decode with a marker.
     */
    private static CharsetDecoder markingDecoder(String encoding) {
        // With REPLACE, decoding never throws on bad bytes. Each malformed or unmappable sequence
        // becomes "?" in both the records and the raw content.
        return Charset.forName(encoding).newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith(UNDECODABLE_REPLACEMENT);
    }

    /**
     * Detects the file encoding from field 9206. If it doesn't contain viable information
     * (or it cannot be read), fall back to the settings' encoding.
     */
    private String detectEncoding(GdtFile gdtFile, List<GdtFile.GdtFileProblem> problems) throws IOException {
        var encoding = getEncodingFromFile(gdtFile);
        if (encoding == null) {
            logger.warn("GDT: File {} does not have expected encoding information (Field 9206). " +
                "Using fallback.", gdtFile.getFileName());
            problems.add(new GdtFile.GdtFileProblem(GdtFile.GdtFileProblem.SEVERITY.WARN,
                "Encoding not present. Switch to default encoding.", GdtField.FK_9206));
            // Fallback used both when no 9206 line exists and when its value could not be turned
            // into an encoding.
            return gdtSettings.getEncoding();
        } else {
            return encoding.getCharsetName();
        }
    }

    /**
     * Returns the encoding according to field 9206 as given in the file content, or null.
     * @param gdtFile the file to inspect
     * @return The encoding or null.
     */
    private GdtField.GdtEncoding getEncodingFromFile(GdtFile gdtFile) throws IOException {
        GdtField.GdtEncoding encoding = null;
        try {
            // IBM 437 assigns a character to every byte value, so this lookup pass can scan any
            // content; readLine already splits on CR, LF and CR/LF.
            try (var reader =
                     new BufferedReader(new InputStreamReader(new ByteArrayInputStream(gdtFile.getBinaryFileContent()), Charset.forName(LOOKUP_ENCODING)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The code is compared untrimmed against characters 3–6, and the first
                    // matching line decides, because of the break.
                    if (line.length() >= FIELD_HEADER_END_INDEX && GdtField.FK_9206.getCode().equals(
                        line.substring(FIELD_HEADER_START_INDEX, FIELD_HEADER_END_INDEX))
                    ) {
                        encoding = fromLine(line);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // A read error is only logged; the method returns null, which sends the caller to the
            // settings fallback.
            logger.error("Error reading GDT file: {}", gdtFile.getFileName(), e);
        }
        return encoding;
    }

    private GdtField.GdtEncoding fromLine(String line) {
        try {
            // The value is the trimmed text from index 7 on; a NumberFormatException yields null
            // and therefore the fallback encoding.
            return GdtField.GdtEncoding.byId(line.substring(FIELD_HEADER_END_INDEX).trim());
        } catch (NumberFormatException e) {
            logger.error(
                "Gdt file encoding line contained not an Integer. Continuing with standard charset (" +
                    "IBM-437). line={}",
                line,
                e
            );
        }
        return null;
    }

    private GdtField findFieldByCode(String code) {
        // Linear scan over all GdtField constants; the first one whose code matches is returned.
        for (GdtField field : GdtField.values()) {
            if (field.getCode().equals(code))
                return field;
        }
        return null;
    }

    private Serializable castToType(String raw, GdtField.GdtFieldType type) {
        try {
            return switch (type) {
                // On any conversion failure the catch returns the raw trimmed string, so the
                // record is still added with a String value and only a log warning, not a problem.
                // Example: FLOAT "3,5" becomes 3.5f, while NUMERIC "12a" stays "12a".
                case NUMERIC -> Integer.parseInt(raw);
                case FLOAT -> Float.parseFloat(raw.replace(',', '.')); // accept a decimal comma
                case DATE -> LocalDate.parse(raw, dateFormatter);
                case TIME -> LocalTime.parse(raw, timeFormatter);
                // Any other field type keeps its trimmed text unchanged.
                default -> raw;
            };
        } catch (Exception e) {
            logger.warn("Failed to cast value {} to target {}", raw, type);
            return raw;
        }
    }
}
