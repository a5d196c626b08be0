/*
 * Feeds JSON of older stored jobs through the DepositConverter the app creates for Job, passing
 * the stored model version, and checks the migrated fields. The analysis template inserts an old
 * HXH stage name along with a report date. The gdt fragment adds an integration object, which is
 * dropped at version 7 and kept as GdtIntegration at version 8.
 */
package de.fenbetia.desktopclient.job.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.fenbetia.depositbox.DepositConverter;
import de.fenbetia.depositbox.DepositConverterFactory;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.hxhapi.HxhAiAnalysis.HxhStage;
import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.model.job.Job;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stored jobs of older model versions, read through the converter the job repository uses. */
class JobMigrationTest {

    /**
     * Report reference used only in the first case, so the second case shows the migration without
     * a report.
     */
    private static final String REPORT = "\"reportBlobFileReference\": {\"blobName\": \"r.pdf\", \"checksum\": \"0\", \"sizeBytes\": 1}";

    @Test
    void oldJobsAreMigratedToTheCurrentModel(@TempDir Path home) throws Exception {
        try (var app = TestApplication.create(home)) {
            DepositConverter<Job> converter = app.get(DepositConverterFactory.class).create(Job.class);
            var mapper = ObjectMapperProvider.get();
            // The %s takes the old stage name. reportLastUpdated is "yesterday" so the test can
            // see whether it survives.
            String analysis = "\"hxhAiAnalysis\": {\"stage\": \"%s\", \"reportInfo\": {\"reportLastUpdated\": \"yesterday\"}}";
            String gdt = "\"integration\": {\"__type\": \"GdtIntegration\"}";

            // At version 7 with a report reference, REPORT_DOWNLOADED becomes COMPLETED and
            // reportLastUpdated is kept.
            Job downloaded = converter.read(mapper.readTree("{\"id\": \"a\", %s, %s}".formatted(REPORT, analysis.formatted("REPORT_DOWNLOADED"))), "Job", 7);
            assertEquals(HxhStage.COMPLETED, downloaded.getHxhAiAnalysis().getStage());
            assertEquals("yesterday", downloaded.getHxhAiAnalysis().getReportInfo().getReportLastUpdated());

            // At version 7 without a report, DOWNLOADING_REPORT becomes WAITING_FOR_REPORT,
            // reportLastUpdated is cleared and the integration is removed.
            Job withoutReport = converter.read(mapper.readTree("{\"id\": \"b\", %s, %s}".formatted(analysis.formatted("DOWNLOADING_REPORT"), gdt)), "Job", 7);
            assertEquals(HxhStage.WAITING_FOR_REPORT, withoutReport.getHxhAiAnalysis().getStage());
            assertNull(withoutReport.getHxhAiAnalysis().getReportInfo().getReportLastUpdated());
            assertNull(withoutReport.getIntegration());

            // READY_TO_UPLOAD migrates to no stage at all.
            Job uploading = converter.read(mapper.readTree("{\"id\": \"c\", %s}".formatted(analysis.formatted("READY_TO_UPLOAD"))), "Job", 7);
            assertNull(uploading.getHxhAiAnalysis().getStage());

            // At version 8 with jobSource GDT, the integration is read as GdtIntegration, and
            // "findings": null is replaced by a findings object.
            Job fromGdt = converter.read(mapper.readTree("{\"id\": \"d\", \"jobSource\": \"GDT\", %s, \"findings\": null}".formatted(gdt)), "Job", 8);
            assertEquals(GdtIntegration.class, fromGdt.getIntegration().getClass());
            assertNotNull(fromGdt.getFindings());
        }
    }
}
