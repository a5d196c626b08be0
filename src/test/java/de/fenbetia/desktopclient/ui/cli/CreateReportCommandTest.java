/*
 * Runs the --create-report command through TestApplication.runMain against an ABPM job stored in a
 * deposit box under the temp home. The PDF run checks the report's text (section headlines,
 * patient data, statistics, a table row and chart labels) and its PDF/A markers. The HTML run
 * checks the headlines and the plotting calls. An unknown job id must exit with 1 and write no
 * file, and a second test checks that the language option changes the rendered text.
 */
package de.fenbetia.desktopclient.ui.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.report.AbpmJobs;
import de.fenbetia.desktopclient.model.job.Job;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateReportCommandTest {

    /**
     * Headlines expected in both the PDF and the HTML output.
     */
    private static final List<String> SECTIONS = List.of("Average values", "Total", "Dipping",
            "Classification by day and night", "Profile", "Measurement value table");

    @TempDir
    Path home;

    @Test
    void writesTheReportOfAnAbpmJobInADepositBoxAndExitsWithOneForAnUnknownJob() throws Exception {
        Path box = home.resolve("box");
        Job job = AbpmJobs.job(AbpmJobs.dayNight(140, 90, 115, 72));
        AbpmJobs.store(home, box, job);
        // The argument list ends with --output so each run appends its own path; index 4 holds the
        // job id.
        String[] report = {"--create-report", "--job-depositbox", box.toString(), "--job-id", job.getId(), "--output"};

        Path pdf = home.resolve("out/report.pdf");
        // The out directory is not created beforehand, so the command has to create it to succeed.
        var run = TestApplication.runMain(home, ArrayUtils.addAll(report, pdf.toString(), "--language", "en_US"));
        assertEquals(0, run.exitCode(), run.output());
        try (var document = Loader.loadPDF(pdf.toFile())) {
            String text = new PDFTextStripper().getText(document);
            for (String shown : ArrayUtils.addAll(SECTIONS.toArray(String[]::new), "Full Name: Erika Mustermann", "Patient ID: P-4711",
                    "Systole mmHg 132 <130 140 <135 115 <120", "Systole % 17.9 (Normal)", "1 2024-03-04 10:00 140 90 106 61 50",
                    "Blood pressure (mmHg)")) {
                assertTrue(text.contains(shown), shown + " in " + text);
            }
            // the percentages the classification chart draws into its rings
            assertTrue(Pattern.compile("(\\d+%\\s+){2}Systole\\s+(\\d+%\\s+){2}Diastole").matcher(text).find(), text);
            // A single output intent plus pdfaid:part 2 in the XMP metadata mark the file as
            // PDF/A-2.
            assertEquals(1, document.getDocumentCatalog().getOutputIntents().size());
            assertTrue(new String(document.getDocumentCatalog().getMetadata().toByteArray()).contains("<pdfaid:part>2</pdfaid:part>"));
        }

        Path html = home.resolve("report.html");
        run = TestApplication.runMain(home, ArrayUtils.addAll(report, html.toString(), "--format", "HTML"));
        assertEquals(0, run.exitCode(), run.output());
        String page = Files.readString(html);
        for (String section : SECTIONS) {
            assertTrue(page.contains("<div class=\"section-headline\">" + section + "</div>"), section);
        }
        // The newPlot calls for the two chart ids show that both charts are drawn in the page.
        for (String part : List.of("Erika Mustermann", "Plotly.newPlot('chart'", "Plotly.newPlot('classification-chart'")) {
            assertTrue(page.contains(part), part);
        }

        Path none = home.resolve("none.pdf");
        // Swaps the job id at index 4 for a random UUID that matches no stored job.
        report[4] = UUID.randomUUID().toString();
        run = TestApplication.runMain(home, ArrayUtils.addAll(report, none.toString()));
        assertEquals(1, run.exitCode(), run.output());
        // A failed run leaves no output file behind.
        assertFalse(Files.exists(none));
    }

    @Test
    void rendersTheReportInTheRequestedLanguage() throws Exception {
        Path box = home.resolve("box");
        Job job = AbpmJobs.job(AbpmJobs.dayNight(140, 90, 115, 72));
        AbpmJobs.store(home, box, job);
        Map<String, String> pages = new HashMap<>();
        // The tags use hyphens here, whereas the first test passed en_US with an underscore.
        for (String language : List.of("en-US", "de-DE")) {
            Path html = home.resolve(language + ".html");
            var run = TestApplication.runMain(home, "--create-report", "--job-depositbox", box.toString(), "--job-id", job.getId(),
                    "--output", html.toString(), "--format", "HTML", "--language", language);
            assertEquals(0, run.exitCode(), run.output());
            pages.put(language, Files.readString(html));
        }
        // the day column's label and a section headline
        for (String german : List.of("aria-label=\"Tag\"", "<div class=\"section-headline\">Mittelwerte</div>")) {
            // Each German string must appear in the de-DE page only.
            assertTrue(pages.get("de-DE").contains(german), german);
            assertFalse(pages.get("en-US").contains(german), german);
        }
    }
}
