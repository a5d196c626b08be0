/*
 * Checks the ECG report decorator against a one-page PDF with text form fields, built here with
 * PDFBox. Decorating draws the patient's data as page text and removes every field except
 * findings_text. The result is a PDF/A-2b with one output intent, and its findings can still be
 * read from the saved file. A report that lacks a required patient field is refused with an
 * exception naming that field, and reading findings from it gives an empty result.
 */
package de.fenbetia.desktopclient.core.report.effect.decorate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.report.AbpmJobs;
import de.fenbetia.desktopclient.model.patient.PatientData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EcgReportDecoratorTest {

    @TempDir
    Path dir;

    /** An ECG report as the recorder's software leaves it: one page with the named text fields. */
    private Path report(String findings, String... fields) throws Exception {
        // Only the field named findings_text gets a value; the other fields stay empty for the
        // decorator.
        try (var document = new PDDocument()) {
            var page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            var form = new PDAcroForm(document);
            var resources = new PDResources();
            // Helvetica, registered as Helv in the form's default resources, backs the default
            // appearance string /Helv 8 Tf 0 g, which setValue uses to build the findings field's
            // appearance.
            resources.put(org.apache.pdfbox.cos.COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 8 Tf 0 g");
            document.getDocumentCatalog().setAcroForm(form);
            float y = 780;
            for (String name : fields) {
                var field = new PDTextField(form);
                field.setPartialName(name);
                var widget = field.getWidgets().getFirst();
                // y -= 30 moves down 30 points before each widget is placed, so the first field
                // sits at 750 and the sixth at 600.
                widget.setRectangle(new PDRectangle(60, y -= 30, 200, 14));
                widget.setPage(page);
                page.getAnnotations().add(widget);
                form.getFields().add(field);
                if (name.equals("findings_text")) {
                    field.setValue(findings);
                }
            }
            // The field count goes into the file name, so the six-field and three-field reports
            // written in one test do not overwrite each other.
            Path file = dir.resolve("ecg-" + fields.length + ".pdf");
            document.save(file.toFile());
            return file;
        }
    }

    @Test
    void patientFieldsAreDrawnAndRemovedIntoAPdfAWhoseFindingsStayReadable() throws Exception {
        Path source = report("Sinus rhythm, no pauses.",
                "last_name", "first_name", "patient_id", "date_of_birth", "gender", "findings_text");
        PatientData abpm = AbpmJobs.job(List.of()).getPatientData();
        // The 21-character id and the Chinese character in the first name test how the decorator
        // fits and renders text: the expected output shows the id cut to 16 characters plus an
        // ellipsis, and the character drawn as wang.
        PatientData patient = abpm.with(p -> p.patientIdentifier("ID-0123456789ABCDEFGH")
                .masterData(abpm.getMasterData().with(m -> m.firstname("Erika 王"))));
        try (var app = TestApplication.create(dir)) {
            var decorator = app.get(EcgReportDecorator.class);
            byte[] decorated = decorator.decorateReport(source, patient);

            Path published = dir.resolve("published.pdf");
            Files.write(published, decorated);
            try (var document = Loader.loadPDF(decorated)) {
                String text = new PDFTextStripper().getText(document);
                for (String drawn : List.of("Mustermann", "Erika wang", "ID-0123456789ABC…", "1970-05-01", "Female")) {
                    assertTrue(text.contains(drawn), drawn + " in " + text);
                }
                // Only findings_text is left in the form and as the page's single annotation; the
                // five patient fields are gone.
                var fields = document.getDocumentCatalog().getAcroForm().getFields().stream().map(PDField::getPartialName).toList();
                assertEquals(List.of("findings_text"), fields);
                assertEquals(1, document.getPage(0).getAnnotations().size());
                assertEquals(1, document.getDocumentCatalog().getOutputIntents().size());
                // The XMP metadata must declare PDF/A part 2 with conformance B.
                String xmp = new String(document.getDocumentCatalog().getMetadata().toByteArray());
                assertTrue(xmp.contains("<pdfaid:part>2</pdfaid:part>") && xmp.contains("<pdfaid:conformance>B</pdfaid:conformance>"), xmp);
            }
            // The findings are read back from the saved file, not from the byte array.
            assertEquals(Optional.of("Sinus rhythm, no pauses."), decorator.readFindingsText(published));

            // This report lacks patient_id, date_of_birth and gender, and its findings are empty;
            // the exception message is checked only for patient_id.
            Path incomplete = report("", "last_name", "first_name", "findings_text");
            var missing = assertThrows(EcgReportDecoratorException.class, () -> decorator.decorateReport(incomplete, patient));
            assertTrue(missing.getMessage().contains("patient_id"), missing.getMessage());
            assertEquals(Optional.empty(), decorator.readFindingsText(incomplete));
        }
    }
}
