/*
 * Produces a patient-specific copy of a form-based ECG PDF. It reads the page positions of five
 * patient fields, removes those fields from page one and from the form, and draws the patient's
 * values as plain text at those positions. The result is then passed through PdfAConverter with
 * the application version. Values are sanitized code point by code point so that only characters
 * the loaded font can encode are drawn, with an ICU transliteration or a placeholder as fallback.
 * All work stays in memory until exportReport writes the bytes through a temporary file and a
 * move; readFindingsText separately reads one text field and answers empty on any problem.
 */
package de.fenbetia.desktopclient.core.report.effect.decorate;

import com.ibm.icu.text.Transliterator;

import de.fenbetia.desktopclient.core.report.PdfAConverter;
import de.fenbetia.desktopclient.core.report.jte.support.DatePipe;
import de.fenbetia.desktopclient.core.report.jte.support.SexPipe;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.model.patient.PatientData;

import io.avaje.inject.Component;

import jakarta.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates the Getemed ECG report PDF by writing patient data at the
 * positions of its form fields and converting it to PDF/A.
 */
@Singleton
@Component
public class EcgReportDecorator {

    private static final Logger LOGGER = LoggerFactory.getLogger(EcgReportDecorator.class);

    /**
     * These names must match the template's form field names exactly; readFieldPositions fails if
     * any of the five is missing.
     */
    private static final String FIELD_PATIENT_ID = "patient_id";
    private static final String FIELD_LAST_NAME = "last_name";
    private static final String FIELD_FIRST_NAME = "first_name";
    private static final String FIELD_DATE_OF_BIRTH = "date_of_birth";
    private static final String FIELD_GENDER = "gender";

    private static final String FIELD_FINDINGS_TEXT = "findings_text";

    /**
     * Classpath resource; if it cannot be found, loadFont throws EcgReportDecoratorException.
     */
    private static final String POPPINS_FONT_PATH = "/de/fenbetia/desktopclient/core/report/jte/assets/fonts/Poppins/Poppins-SemiBold.ttf";

    /** Offset of the text from the lower-left corner of the field's widget rectangle */
    private static final float TEXT_OFFSET_X = 2f;
    /**
     * Same 2-unit shift upward, so a widget whose lower-left corner is (100, 700) gets its text at
     * (102, 702).
     */
    private static final float TEXT_OFFSET_Y = 2f;

    /** Maximum number of characters for a patient identifier shown in the report */
    private static final int PATIENT_ID_MAX_LENGTH = 17;
    /** Ellipsis used to abbreviate oversized patient identifiers */
    private static final String TRUNCATION_MARKER = "…";

    /**
     * Font size for every value; text is neither measured nor wrapped, so the widget's width plays
     * no part.
     */
    private static final float FONT_SIZE = 8f;

    /**
     * ICU chain: compatibility-decompose, transliterate any script to Latin, reduce to ASCII, then
     * recompose; used only for characters the font cannot encode.
     */
    private static final Transliterator TRANSLITERATOR =
            Transliterator.getInstance("NFKD; Any-Latin; Latin-ASCII; NFC");

    /**
     * Used when transliteration leaves nothing the font can draw.
     */
    private static final String UNRENDERABLE_PLACEHOLDER = "?";

    private final PdfAConverter pdfAConverter;
    private final ApplicationPropertiesProvider applicationPropertiesProvider;

    public EcgReportDecorator(PdfAConverter pdfAConverter,
                              ApplicationPropertiesProvider applicationPropertiesProvider) {
        this.pdfAConverter = pdfAConverter;
        this.applicationPropertiesProvider = applicationPropertiesProvider;
    }

    /**
     * Generates PDF/A bytes from the given Getemed report by writing patient
     * data at the AcroForm field positions and converting to PDF/A. No file is
     * written to disk.
     *
     * @param sourcePdf    Getemed PDF report (with AcroForm fields)
     * @param patientData  Assigned patient data
     * @return PDF/A compliant bytes
     * @throws EcgReportDecoratorException if processing fails
     */
    public byte[] decorateReport(
            Path sourcePdf,
            PatientData patientData)
            throws EcgReportDecoratorException {

        LOGGER.debug("Decorating ECG report. source={}", sourcePdf);

        try {
            // Filling comes before conversion. IOExceptions and conversion failures are wrapped
            // with their cause, while EcgReportDecoratorException from the template checks passes
            // through as it is.
            byte[] decoratedPdf = writePatientData(sourcePdf, patientData);
            byte[] pdfABytes = convertToPdfA(decoratedPdf);

            LOGGER.debug("ECG report decoration complete. size={} bytes", pdfABytes.length);

            return pdfABytes;

        } catch (IOException e) {
            throw new EcgReportDecoratorException(
                    "Failed to process PDF: " + e.getMessage(), e);
        } catch (PdfAConverter.PdfAConversionFailedException e) {
            throw new EcgReportDecoratorException(
                    "Failed to convert to PDF/A: " + e.getMessage(), e);
        }
    }

    /**
     * Writes a previously generated PDF/A byte array to the given target path atomically.
     * The content is written to a temporary file in the same directory and then moved
     * to the target path, so a crash mid-write never leaves a truncated file behind.
     *
     * @param sourceContent previously generated PDF/A bytes (output of {@link #decorateReport})
     * @param targetPdf     target PDF path
     * @throws IOException if the file cannot be written
     */
    public void exportReport(byte[] sourceContent, Path targetPdf) throws IOException {
        writeAtomically(targetPdf, sourceContent);
    }

    private byte[] writePatientData(Path sourcePdf,
                                    PatientData patientData)
            throws IOException, EcgReportDecoratorException {
        // try-with-resources closes the loaded document even when a template check throws.
        try (PDDocument document = Loader.loadPDF(sourcePdf.toFile())) {

            PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
            if (acroForm == null) {
                throw new EcgReportDecoratorException(
                        "PDF has no AcroForm. Expected Getemed template with form fields.");
            }

            // The insertion order sets the drawing and logging order; the keys are also the set of
            // fields that must exist and that get removed.
            Map<String, String> fieldValues = new LinkedHashMap<>();
            fieldValues.put(FIELD_LAST_NAME, getLastName(patientData));
            fieldValues.put(FIELD_FIRST_NAME, getFirstName(patientData));
            fieldValues.put(FIELD_PATIENT_ID, getPatientIdentifier(patientData));
            fieldValues.put(FIELD_DATE_OF_BIRTH, getDateOfBirth(patientData));
            fieldValues.put(FIELD_GENDER, getGender(patientData));

            // Positions must be read before removal, because removal discards the widgets whose
            // rectangles supply the coordinates.
            Map<String, FieldPosition> positions = readFieldPositions(acroForm, fieldValues.keySet());

            removePatientDataFields(document, acroForm, fieldValues.keySet());

            writeTextElements(document, positions, fieldValues);

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                document.save(baos);
                return baos.toByteArray();
            }
        }
    }

    /**
     * Only the first widget's rectangle is used, so a field with several widgets gets its text
     * drawn once, at that first widget's lower-left corner plus the offsets.
     */
    private Map<String, FieldPosition> readFieldPositions(PDAcroForm acroForm,
                                                          Iterable<String> requiredFieldNames) throws EcgReportDecoratorException {
        Map<String, FieldPosition> positions = new LinkedHashMap<>();

        for (String fieldName : requiredFieldNames) {
            PDField field = acroForm.getField(fieldName);
            if (field == null) {
                throw new EcgReportDecoratorException(
                        "Field '" + fieldName + "' not found in PDF template");
            }

            if (field.getWidgets().isEmpty()) {
                throw new EcgReportDecoratorException(
                        "Field '" + fieldName + "' has no widget annotation");
            }

            PDAnnotationWidget widget = field.getWidgets().getFirst();
            PDRectangle rect = widget.getRectangle();

            FieldPosition position = new FieldPosition(
                    rect.getLowerLeftX() + TEXT_OFFSET_X,
                    rect.getLowerLeftY() + TEXT_OFFSET_Y);

            positions.put(fieldName, position);
        }

        return positions;
    }

    private void removePatientDataFields(PDDocument document,
                                         PDAcroForm acroForm,
                                         Set<String> fieldNames) throws IOException {

        // Widgets are removed only from the first page's annotation list, and fields are matched
        // by partial name. The form keeps every other field, e.g. findings_text, because the
        // rebuilt list contains only the fields that were not matched.
        PDPage page = document.getPage(0);
        List<PDField> remainingFields = new ArrayList<>();
        for (PDField field : acroForm.getFields()) {
            if (fieldNames.contains(field.getPartialName())) {
                for (PDAnnotationWidget widget : field.getWidgets()) {
                    page.getAnnotations().remove(widget);
                }
            } else {
                remainingFields.add(field);
            }
        }
        acroForm.setFields(remainingFields);
    }

    private void writeTextElements(PDDocument document,
                                   Map<String, FieldPosition> positions,
                                   Map<String, String> fieldValues)
            throws IOException, EcgReportDecoratorException {

        // All text goes on the first page. The content stream is appended with compression, and
        // the graphics state is reset so that earlier page content cannot shift the coordinates.
        PDPage page = document.getPage(0);
        // The font is loaded into this document so that the drawn text can use it.
        PDType0Font font = loadFont(document);

        try (PDPageContentStream cs = new PDPageContentStream(
                document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {

            for (var entry : fieldValues.entrySet()) {
                String value = entry.getValue();
                // Empty values are skipped; the name and ID getters turn null into "", so missing
                // data leaves that spot blank.
                if (value == null || value.isEmpty()) {
                    continue;
                }

                String sanitized = sanitizeForFont(font, value);
                // Logged only when sanitizing changed the value.
                if (!sanitized.equals(value)) {
                    LOGGER.info("Sanitized '{}': '{}' -> '{}'",
                            entry.getKey(), value, sanitized);
                }

                FieldPosition pos = positions.get(entry.getKey());

                // Each value gets its own text object with black fill, placed at the field
                // position in absolute page coordinates.
                cs.beginText();
                cs.setFont(font, FONT_SIZE);
                cs.setNonStrokingColor(0f, 0f, 0f);
                cs.newLineAtOffset(pos.x, pos.y);
                cs.showText(sanitized);
                cs.endText();

                LOGGER.debug("Wrote '{}' = '{}' at ({}, {})",
                        entry.getKey(), sanitized, pos.x, pos.y);
            }
        }
    }

    private PDType0Font loadFont(PDDocument document) throws EcgReportDecoratorException {
        try (InputStream fontStream = getClass().getResourceAsStream(POPPINS_FONT_PATH)) {
            if (fontStream == null) {
                throw new EcgReportDecoratorException(
                        "Poppins font not found on classpath: " + POPPINS_FONT_PATH);
            }
            return PDType0Font.load(document, fontStream);
        } catch (IOException e) {
            throw new EcgReportDecoratorException(
                    "Failed to load Poppins font: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a display-safe form of {@code text} for the given font.
     * <p>
     * Keeps every character the font can encode; drops non-printing codepoints;
     * replaces any remaining unencodable character with its closest renderable
     * Latin-ASCII form (see {@link #closestRenderableForm}).
     * <p>
     * Input is NFC-normalized before the font check so that composed characters
     * (e.g. {@code á} U+00E1) are checked as a single codepoint.
     */
    static String sanitizeForFont(PDType0Font font, String text) {
        // Example: if the font could not encode "ł", Latin-ASCII transliteration turns it into
        // "l", while a tab (0x09) is dropped entirely.
        String composed = Normalizer.normalize(text, Normalizer.Form.NFC);

        StringBuilder result = new StringBuilder(composed.length());
        // Iterates over code points, not chars, so a surrogate pair is checked and appended as one
        // character.
        for (int codePoint : composed.codePoints().toArray()) {
            if (isNonPrinting(codePoint)) {
                continue;
            }
            if (isRenderable(font, codePoint)) {
                result.appendCodePoint(codePoint);
            } else {
                result.append(closestRenderableForm(font, codePoint));
            }
        }
        return result.toString();
    }

    /**
     * Computes the fallback for a single codepoint the font cannot render:
     * transliterate the character to Latin-ASCII, drop any residual
     * non-renderable codepoints, and use the result if anything renderable
     * remains. Otherwise returns {@code ?}, or an empty string if the font
     * cannot render {@code ?} either.
     */
    private static String closestRenderableForm(PDType0Font font, int codePoint) {
        // Each call transliterates a single code point, so the result never depends on
        // neighbouring characters.
        String transliterated = TRANSLITERATOR.transliterate(
                new String(Character.toChars(codePoint)));

        StringBuilder renderable = new StringBuilder(transliterated.length());
        for (int cp : transliterated.codePoints().toArray()) {
            if (isRenderable(font, cp)) {
                renderable.appendCodePoint(cp);
            }
        }
        // If transliteration yields several letters, only the ones the font can encode are kept;
        // "?" is returned only when none of them survive.
        if (!renderable.isEmpty()) {
            return renderable.toString();
        }
        return isRenderable(font, UNRENDERABLE_PLACEHOLDER.codePointAt(0))
                ? UNRENDERABLE_PLACEHOLDER
                : "";
    }

    private static boolean isNonPrinting(int codePoint) {
        // Covers C0 controls 0x00 to 0x1F and DEL 0x7F; other code points go on to the font check.
        return codePoint <= 0x1F || codePoint == 0x7F;
    }

    private static boolean isRenderable(PDType0Font font, int codePoint) {
        // encode throws when the font has no glyph or encoding for the character, and any of these
        // three exceptions counts as not renderable.
        try {
            font.encode(new String(Character.toChars(codePoint)));
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    private byte[] convertToPdfA(byte[] pdfBytes)
            throws PdfAConverter.PdfAConversionFailedException {
        // The "app.version" property is passed to the converter together with the filled PDF
        // bytes.
        String applicationVersion = applicationPropertiesProvider.get().getProperty("app.version");
        return pdfAConverter.convertToPDFA(pdfBytes, applicationVersion);
    }

    /**
     * Reads the "findings_text" AcroForm field value from a Getemed ECG PDF.
     *
     * @param pdfPath Path to the ECG report PDF
     * @return the findings text, or empty if the field does not exist or is empty
     */
    public Optional<String> readFindingsText(Path pdfPath) {
        // Every IOException, including an unreadable file, is logged as a warning and gives an
        // empty result, just like a missing form or field.
        try (PDDocument document = Loader.loadPDF(pdfPath.toFile())) {
            PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
            if (acroForm == null) {
                LOGGER.debug("PDF has no AcroForm, cannot read findings_text. path={}", pdfPath);
                return Optional.empty();
            }

            PDField field = acroForm.getField(FIELD_FINDINGS_TEXT);
            if (field == null) {
                LOGGER.debug("Field '{}' not found in PDF. path={}", FIELD_FINDINGS_TEXT, pdfPath);
                return Optional.empty();
            }

            String value = field.getValueAsString();
            // Whitespace-only values count as empty; non-blank values are returned untrimmed.
            if (value == null || value.isBlank()) {
                LOGGER.debug("Field '{}' is empty in PDF. path={}", FIELD_FINDINGS_TEXT, pdfPath);
                return Optional.empty();
            }

            LOGGER.debug("Read findings_text from PDF. path={}, length={}", pdfPath, value.length());
            return Optional.of(value);

        } catch (IOException e) {
            LOGGER.warn("Failed to read findings_text from PDF: {}. path={}", e.getMessage(), pdfPath);
            return Optional.empty();
        }
    }

    private String getPatientIdentifier(PatientData patientData) {
        // IDs up to 17 characters stay as they are; longer ones keep 16 characters plus "…", so a
        // 20-character "ABCDEFGHIJKLMNOPQRST" becomes "ABCDEFGHIJKLMNOP…".
        return StringUtils.abbreviate(
                safeString(patientData.getPatientIdentifier()),
                TRUNCATION_MARKER,
                PATIENT_ID_MAX_LENGTH);
    }

    private String getLastName(PatientData patientData) {
        // Only the name itself is null-guarded; master data and vital parameters must be present,
        // or these getters throw.
        return safeString(patientData.getMasterData().getLastname());
    }

    private String getFirstName(PatientData patientData) {
        return safeString(patientData.getMasterData().getFirstname());
    }

    private String getDateOfBirth(PatientData patientData) {
        return new DatePipe().transform(patientData.getVitalParameter().getDateOfBirth(), DatePipe.Pattern.MEASUREMENT_DATE);
    }

    private String getGender(PatientData patientData) {
        return new SexPipe().transform(patientData.getVitalParameter().getSex());
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    private void writeAtomically(Path targetPdf, byte[] pdfABytes) throws IOException {
        // The temporary file lives in the target's own directory so that the move stays on one
        // file system and can be an atomic rename.
        Path tempFile = Files.createTempFile(targetPdf.getParent(), ".ecg-report-", ".tmp");
        try {
            Files.write(tempFile, pdfABytes);
            try {
                // An atomic replace is tried first; if the file system does not support it, a
                // plain replacing move is done instead.
                Files.move(tempFile, targetPdf, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempFile, targetPdf, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }

    /**
     * Absolute page coordinates, in PDF units, of the text start point for one field.
     */
    private record FieldPosition(float x, float y) {
    }
}
