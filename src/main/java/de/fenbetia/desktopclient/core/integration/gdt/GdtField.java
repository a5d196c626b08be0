/*
 * Catalogue of the GDT fields this client reads or writes. Each constant pairs the four-digit code
 * written before a value with a German or English label, a value type, a free-text hint about
 * allowed values and a mandatory flag. GdtExporter uses the code as the line prefix, the type to
 * choose date, time or plain formatting, and the label, type and hint for optional annotations.
 * Nested types hold fixed values for particular fields and the mapping between Java charset names
 * and GDT character-set codes.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import java.nio.charset.Charset;
import java.util.Arrays;

public enum GdtField {

  //Software information
  FK_0102("0102", "Softwareverantwortlicher", GdtFieldType.TEXT, "max. 60 Zeichen"),
  FK_0103("0103", "Software", GdtFieldType.TEXT, "max. 60 Zeichen"),
  FK_0123("0123", "Ort des Softwareverantwortlichen", GdtFieldType.TEXT, "max. 60 Zeichen"),
  FK_0132("0132", "Release-Stand der Software", GdtFieldType.TEXT, "max. 60 Zeichen"),

  //Patient
  FK_3000("3000", "Patientenkennung", GdtFieldType.TEXT, "", true),
  FK_3100("3100", "Namenszusatz / Vorsatzwort des Patienten", GdtFieldType.TEXT, ""),
  FK_3101("3101", "Name des Patienten", GdtFieldType.TEXT, "", true),
  FK_3102("3102", "Vorname des Patienten", GdtFieldType.TEXT, "", true),
  /**
   * DATE fields must hold LocalDate values when exported; the range text gives the ddMMyyyy
   * layout.
   */
  FK_3103("3103", "Geburtsdatum des Patienten", GdtFieldType.DATE, "ddMMyyyy", true),
  FK_3104("3104", "Titel des Patienten", GdtFieldType.TEXT, ""),
  FK_3105("3105", "Versichertennummer des Patienten", GdtFieldType.TEXT, ""),
  FK_3106("3106", "Wohnort des Patienten", GdtFieldType.TEXT, "PLZ ORT"),
  FK_3107("3107", "Straße des Patienten", GdtFieldType.TEXT, "Strasse und Hausnummer"),
  /**
   * NUMERIC values are written with toString, so codes such as these appear as plain digits.
   */
  FK_3108("3108", "Versichertenart des Patienten", GdtFieldType.NUMERIC, "1=Mitglied, 3=Familienversicherter, 5=Rentner"),
  FK_3110("3110", "Geschlecht des Patienten", GdtFieldType.NUMERIC, "1=männlich, 2=weiblich"),
  /**
   * FLOAT has no case of its own in the exporter and is written via String.valueOf.
   */
  FK_3622("3622", "Größe des Patienten", GdtFieldType.FLOAT, ""),
  FK_3623("3623", "Gewicht des Patienten", GdtFieldType.FLOAT, ""),
  FK_3628("3628", "Muttersprache des Patienten", GdtFieldType.TEXT, ""),

  //Measurements
  //Medical information about the ECG
  FK_6200("6200", "Tag der Erhebung von Behandlungsdaten", GdtFieldType.DATE, "ddMMyyyy"),
  FK_6201("6201", "Uhrzeit der Erhebung von Behandlungsdaten", GdtFieldType.TIME, "HHmmss"),
  FK_6220("6220", "Report", GdtFieldType.TEXT, ""),
  FK_6227("6227", "Comment", GdtFieldType.TEXT, "Comment to report"),
  FK_6226("6226", "Count of rows of type 6228", GdtFieldType.NUMERIC, ""),
  FK_6228("6228", "Result table text", GdtFieldType.TEXT, "Measurement results as text in table format"),
  FK_6302("6302", "Attribute for (Archive-)file", GdtFieldType.TEXT, "Attribute to classify the Data"),
  FK_6303("6303", "File format", GdtFieldType.TEXT, "e.g. PDF. Required if 6302 is present."),
  FK_6304("6304", "Information about the Content of file.", GdtFieldType.TEXT, "Description of what is located under the following adress(es) (WWW adress or UNC path) e.g. Protocols, Items/values of the Test Date. Required if 6202 is present."),
  FK_6305("6305", "Reference to the file", GdtFieldType.TEXT, "e.g.Uniform Resource Locator (WWW-address or UNC-Path)e.g. \\\\FS1\\TEST\\BILD1.PDF. Required if 6202 is present."),

  //Record transmission information
  FK_8000("8000", "Satzidentifikation", GdtFieldType.TEXT, "max. 60 Zeichen", true),
  /**
   * Record length field; GdtExporter writes it itself as the closing line rather than taking it
   * from the records.
   */
  FK_8100("8100", "Satzlaenge", GdtFieldType.TEXT, "länge dieses Satzes"),
  FK_8315("8315", "GDT - ID des Empängers", GdtFieldType.TEXT, ""),
  FK_8316("8316", "GDT - ID des Senders", GdtFieldType.TEXT, ""),
  FK_8402("8402", "Geräte und verfahrensspezifisches Kennfeld", GdtFieldType.TEXT, ""),

  //ECG and vitals data
  FK_8410("8410", "Test-Ident", GdtFieldType.TEXT, ""),
  FK_8411("8411", "Testbezeichnung", GdtFieldType.TEXT, ""),
  FK_8420("8420", "Messwert", GdtFieldType.TEXT, ""),
  FK_8432("8432", "Date of measurement", GdtFieldType.DATE, "ddMMyyyy"),
  FK_8439("8439", "Time of measurement", GdtFieldType.TIME, "HHmmss"),
  FK_8421("8421", "Unit of measurement value", GdtFieldType.TEXT, "e.g. mmHg"),
  FK_8460("8460", "Normalwert txt", GdtFieldType.TEXT, "120 mmHg"),
  FK_8461("8461", "Normalwert untere Grenze", GdtFieldType.FLOAT, "80.0"),
  FK_8462("8462", "Normalwert obere Grenze", GdtFieldType.FLOAT, "125.0"),

  //Communication log
  FK_9206("9206", "Verwendeter Zeichensatz", GdtFieldType.TEXT, "1=7Bit, 2 =IBM CP437 (Standard, 3 = ISO8859"),
  /**
   * The range text shows the version layout; the exporter writes the configured version, not this
   * text.
   */
  FK_9218("9218", "Version GDT", GdtFieldType.TEXT, "02.10", true),
  ;



  private final String code;
  private final String description;
  private final GdtFieldType type;
  private final String valueRange;
  /**
   * Not final, but assigned only in the five-argument constructor, so it defaults to false
   * otherwise.
   */
  private boolean mandatory = false;
  /**
   * Date and time layouts as format patterns, matching the value ranges of the DATE and TIME
   * fields.
   */
  public static final String GDT_DATE_PATTERN = "ddMMyyyy";
  public static final String GDT_TIME_PATTERN = "HHmmss";

  GdtField(String code, String description, GdtFieldType type, String valueRange) {
    this.code = code;
    this.description = description;
    this.type = type;
    this.valueRange = valueRange;
  }

  GdtField(String code, String description, GdtFieldType type, String valueRange, boolean mandatory) {
    this.code = code;
    this.description = description;
    this.type = type;
    this.valueRange = valueRange;
    this.mandatory = mandatory;
  }

  public String getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public GdtFieldType getType() {
    return type;
  }

  public String getValueRange() {
    return valueRange;
  }

  public boolean isMandatory() {
    return mandatory;
  }

  public enum GdtFieldType {
    NUMERIC, FLOAT, TEXT, DATE, TIME;
  }

  /**
   * Fixed field values kept apart from the field catalogue; the exporter takes
   * FK_8000_TRANSMIT_EXAM as the value of field 8000.
   */
  public static class GdtFieldValues {
    /**
     * Auftrag zur Befundübermittlung nach Untersuchung mit dem EKG
     */
    public static final String FK_8000_REQUEST_EXAM = "6302";
    /**
     * "8000": Übertragung eines untersuchten Datensatzes
     */
    public static final String FK_8000_TRANSMIT_EXAM = "6310";
    /**
     * "8402": Kennfeld gemäss der Ordnung "GDT -Kennfelder"
     * BDM01 = Programmcode gemäss KBV -OID -Dokument
     */
    public static final String FK_8402_ABPM = "BDM01";
    public static final String FK_8402_ABPM_MEDICAL_OFFICE = "ABPM";

    /**
     * EKG04 = EKG (Elektrokardiogramm)
     */
    public static final String FK_8402_ECG = "EKG04";

    /** "3310" : Geschlecht Tabelle */
    public static final int FK_3310_MALE = 1;
    public static final int FK_3310_FEMALE = 2;

    public static final String FK_6302_ABPM_REPORT_DOCUMENT_TYPE = "ABPM";
    public static final String FK_6302_ECG_REPORT_DOCUMENT_TYPE = "ECG";
    /**
     * 6303 - File format: Standard PDF
     */
    public static final String FK_6303_PDF_FILE_TYPE = "PDF";

    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private GdtFieldValues() {
    }
  }

  /**
   * Pairs a Java charset name with the code that GDT field 9206 carries for it; byCharset looks up
   * by name and byId by code.
   */
  public enum GdtEncoding {
    ASCII("ASCII", "1"),
    IBM_437("IBM437", "2"),
    ISO_8859_1("ISO-8859-1", "3");

    private String charsetName;
    private String code;

    GdtEncoding(String charsetName, String code) {
      this.charsetName = charsetName;
      this.code = code;
    }

    public String getCharsetName() {
      return charsetName;
    }

    public String getCode() {
      return code;
    }

    @Override
    public String toString() {
      // Returns the charset name, the same string that byCharset matches.
      return charsetName;
    }

    public Charset charset() {
      // Resolves the Charset on every call instead of storing it.
      return Charset.forName(charsetName);
    }

    /**
     * Exact, case-sensitive match on the name that returns null when nothing matches, e.g.
     * "ibm437" does not find IBM_437.
     */
    public static GdtEncoding byCharset(String charset){
      return Arrays.stream(GdtEncoding.values())
              .filter(e -> charset.equals(e.charsetName))
              .findFirst()
              .orElse(null);
    }

    /**
     * The same lookup by GDT code, e.g. "3" gives ISO_8859_1; unknown codes give null.
     */
    public static GdtEncoding byId(String id){
      return Arrays.stream(GdtEncoding.values())
              .filter(e -> id.equals(e.code))
              .findFirst()
              .orElse(null);
    }
  }
}
