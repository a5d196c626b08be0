/*
 * Builds a GDT record as text from field/value pairs and writes it to a stream in the record's
 * charset. Records start as a copy of the given file's records, and the fluent append methods add
 * to that copy in call order. gdtString renders each record as a length-prefixed line, then
 * appends a closing 8100 line holding the total length. write encodes that text and returns a copy
 * of the original file carrying the final records, encoding and raw content. The encoding field is
 * shared state: appendDefaultExportFields replaces it, and transliteration reads whatever value it
 * holds at that moment.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import static de.fenbetia.desktopclient.core.integration.gdt.GdtField.*;
import static de.fenbetia.desktopclient.core.integration.gdt.GdtField.GdtFieldValues.FK_8000_TRANSMIT_EXAM;

import de.fenbetia.commons.ASCIIBeautifier;
import de.fenbetia.desktopclient.core.integration.gdt.GdtFile.GdtFileRecord;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GdtExporter extends GdtConversion {

  private static final String ALLOVER_CHARACTER_COUNT_PATTERN = "00000";
  private static final long TO_LONG = 1L;
  private static final String CHARACTER_COUNT_PATTERN = "000";
  /**
   * Pads each line's length to three digits, e.g. 12 becomes "012".
   */
  private DecimalFormat characterCountFormatter = new DecimalFormat(CHARACTER_COUNT_PATTERN);
  private boolean addDescriptions;
  private GdtFile gdtExportFile;
  /**
   * Copied at construction, so appending never changes the list held by the source file.
   */
  private final List<GdtFile.GdtFileRecord> records;
  private String encoding;
  DecimalFormat alloverCharacterCountFormatter = new DecimalFormat(ALLOVER_CHARACTER_COUNT_PATTERN);
  /**
   * 990 characters plus the four-digit code, CR LF and the three-digit prefix give 999, the
   * largest three-digit line length.
   */
  private static final int MAX_LINE_CONTENT_LENGTH = 990;

  public GdtExporter(GdtFile gdtExportFile, GdtSettings gdtSettings) {
    super(gdtSettings);
    this.gdtExportFile = gdtExportFile;
    this.records = new ArrayList<>(gdtExportFile.getRecords());
    this.encoding = gdtExportFile.getEncoding();
  }

  public GdtExporter addDescriptions(boolean addDescriptions) {
    this.addDescriptions = addDescriptions;
    return this;
  }

  /**
   * Builds the 8100 line, whose value counts every preceding character plus this line itself. For
   * 200 characters before it, the total is 200 + 7 + 5 + 2 = 214, giving "014810000214" followed
   * by CR LF, 14 characters long.
   */
  protected String allOverCharacterCount(final int length) {
    // 7 = three-digit line length prefix plus the four-digit field code of this line
    var result = FK_8100.getCode() + alloverCharacterCountFormatter.format(
                                         length + 7 + ALLOVER_CHARACTER_COUNT_PATTERN.length() + "\r\n".length() * TO_LONG)
                                 + "\r\n";
    // The inner string is 11 characters, so the prefix is "014" whenever the total fits in five
    // digits.
    return characterCountFormatter.format(result.length() * TO_LONG + CHARACTER_COUNT_PATTERN.length()) + result;
  }

  protected String newLine(GdtField field, LocalTime value) {
    return this.newLine(field, timeFormatter.format(value));
  }

  protected String newLine(GdtField field, LocalDate value) {
    return this.newLine(field, dateFormatter.format(value));
  }

  /**
   * Every line is prefix + code + value + CR LF, where the prefix counts the whole line; e.g. code
   * 3000 with value "123" gives "0123000123" plus CR LF, 12 characters.
   */
  protected String newLine(GdtField field, String value) {
    var valueToWrite = StringUtils.trimToEmpty (value);
    valueToWrite = transliterateToAsciiIfNeeded(valueToWrite);
    if (addDescriptions) {
      valueToWrite =
          valueToWrite + "\t\t#[" + field.getDescription() + " | " + field.getType() + " | " + field.getValueRange() + "]";
    }
    // A blank value with descriptions turned off yields no line at all, so null or empty records
    // vanish from the output.
    if (StringUtils.isEmpty(valueToWrite)) {
      return "";
    }

    var result = field.getCode() + valueToWrite + "\r\n";
    return characterCountFormatter.format(result.length() * 1L + CHARACTER_COUNT_PATTERN.length()) + result;
  }

  /**
   * Transliterates {@code value} to ASCII via {@link ASCIIBeautifier} when the export encoding is
   * ASCII. IBM CP437 and Latin-1 export files keep their umlauts untouched.
   */
  private String transliterateToAsciiIfNeeded(String value) {
    if (GdtField.GdtEncoding.byCharset(encoding).charset().equals(GdtField.GdtEncoding.ASCII.charset())) {
      return ASCIIBeautifier.ascii(value);
    }
    return value;
  }

  public String gdtString() {
    StringBuilder result = new StringBuilder();
    // Values are rendered and transliterated only now, so the encoding in effect at this call
    // decides the output.
    records.forEach(r -> result.append(newLine(r.getGdtField(), valueToString(r))));
    // The closing length line must come last because it measures everything appended before it.
    result.append(allOverCharacterCount(result.length()));

    // Not trimmed: the CR LF closing the 8100 line is part of the file and of its count.
    return result.toString();
  }

  private String valueToString(GdtFile.GdtFileRecord gdtRecord) {
    // Null values become empty text, which newLine then drops.
    if(gdtRecord.getValue() == null) {
      return "";
    }
    String result;
    switch (gdtRecord.getGdtField().getType()) {
      // DATE and TIME values must be LocalDate and LocalTime or the cast fails; FLOAT and any
      // other type fall through to String.valueOf.
      case DATE -> result = dateFormatter.format((LocalDate) gdtRecord.getValue());
      case TIME -> result = timeFormatter.format((LocalTime) gdtRecord.getValue());
      case TEXT -> result = gdtRecord.getValue().toString();
      case NUMERIC -> result = gdtRecord.getValue().toString();
      default -> result = String.valueOf(gdtRecord.getValue());
    }
    return result;
  }

  private void addRecord(GdtField field, Serializable value) {
    records.add(new GdtFileRecord(field, value));
  }

  /**
   * Unlike addRecord, this skips null and empty strings, so optional software details leave no
   * record behind.
   */
  private void addRecordIfNotEmpty(GdtField field, String value) {
    if (StringUtils.isNotEmpty(value)) {
      addRecord(field, value);
    }
  }

  public GdtExporter appendManufacturer(final String manufacturer) {
    addRecordIfNotEmpty(FK_0102, manufacturer);
    return this;
  }

  public GdtExporter appendManufacturerAddress(final String address) {
    addRecordIfNotEmpty(GdtField.FK_0123, address);
    return this;
  }

  public GdtExporter appendApplicationInformation(final String application, final String version) {
    addRecordIfNotEmpty(GdtField.FK_0103, application);
    addRecordIfNotEmpty(GdtField.FK_0132, version);
    return this;
  }

  public GdtExporter appendDocument(final String fileAttribute, final String filType, final String contentDescription,
                                    final String uncPath) {
    // These records are added even when the value is null; newLine drops such lines at render
    // time.
    addRecord(FK_6302, fileAttribute);
    addRecord(FK_6303, filType);
    addRecord(FK_6304, contentDescription);
    addRecord(FK_6305, uncPath);
    return this;
  }

  public GdtExporter appendPatientId(final String id) {
    addRecord(FK_3000, id);
    return this;
  }

  public GdtExporter appendExaminationType(final String examinationType) {
    addRecord(FK_8402, examinationType);
    return this;
  }

  /**
   * Splits the report text into lines and each line into segments of at most
   * {@value #MAX_LINE_CONTENT_LENGTH} characters, one report record per segment; blank lines are
   * skipped.
   */
  public GdtExporter appendReportLine(String value) {
    if (StringUtils.isEmpty(value)) {
      return this;
    }
    // Transliteration happens here with the current encoding, so appendDefaultExportFields must be
    // called first for the import file's charset to apply.
    var text = transliterateToAsciiIfNeeded(value);
    // Only LF or CR LF split lines; a lone CR does not, and split discards trailing empty pieces.
    for (var line : text.split("\\r?\\n")) {
      if (line.isBlank()) {
        continue;
      }
      var offset = 0;
      // Example: a 2000-character line becomes segments of 990, 990 and 20 characters.
      while (offset < line.length()) {
        var segment = line.substring(offset, Math.min(offset + MAX_LINE_CONTENT_LENGTH, line.length()));
        addRecord(FK_6220, segment);
        offset += MAX_LINE_CONTENT_LENGTH;
      }
    }
    return this;
  }

  public GdtExporter appendExaminationDate(final LocalDateTime firstEvent) {
    // Sub-second precision is dropped, and the date and time go into separate fields.
    addRecord(FK_6200, LocalDate.of(firstEvent.getYear(), firstEvent.getMonthValue(), firstEvent.getDayOfMonth()));
    addRecord(FK_6201, LocalTime.of(firstEvent.getHour(), firstEvent.getMinute(), firstEvent.getSecond()));
    return this;
  }

  public GdtExporter appendDefaultExportFields(final GdtFile importFile) {
    addRecord(FK_8000, FK_8000_TRANSMIT_EXAM);
    String encoding = importFile.getEncoding();
    // Overwrites the encoding taken from the constructor's file, so from here on write and
    // transliteration follow the import file's charset.
    this.encoding = encoding;
    // The 9206 value is the GDT code of that charset, e.g. "IBM437" gives "2".
    addRecord(FK_9206, GdtField.GdtEncoding.byCharset(encoding).getCode());
    addRecord(GdtField.FK_9218, gdtSettings.getGdtVersion());
    return this;
  }

  public <T extends GdtFile> T write(OutputStream stream) throws IOException {
    String contents = gdtString();
    // Encodes with the charset current at write time, the same one used for transliteration during
    // rendering.
    var cs = GdtField.GdtEncoding.byCharset(encoding).charset();
    var bytes = contents.getBytes(cs);
    stream.write(bytes);
    stream.flush();
    // Builds the result from the original file's values through toBuilder, replacing the encoding,
    // records and raw text with what was just written.
    return (T) gdtExportFile.toBuilder()
                            .encoding(encoding)
                            .records(records)
                            .rawFileContent(contents)
                            .build();
  }
}
