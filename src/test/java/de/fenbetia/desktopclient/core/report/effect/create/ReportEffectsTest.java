package de.fenbetia.desktopclient.core.report.effect.create;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationChangeAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.recording.DeviceReadRecordingSuccessAction;
import de.fenbetia.desktopclient.core.report.AbpmJobs;
import de.fenbetia.desktopclient.core.report.effect.export.JobReportExportAction;
import de.fenbetia.desktopclient.core.report.effect.show.ReportPrepareViewerAction;
import de.fenbetia.desktopclient.core.report.effect.show.ReportPrepareViewerSuccessAction;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.actions.JobReportCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobValidateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.ui.interceptor.StaticContentInterceptor;

import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportEffectsTest {

    /**
     * Temporary home that holds both the job deposit box and the export folder.
     */
    @TempDir
    Path home;

    @Test
    void aReadRecordingGetsItsReportStoredShownAndExported() throws Exception {
        Job read = AbpmJobs.job(AbpmJobs.dayNight(140, 90, 115, 72));
        // The stored job has no recording, as before the device is read; the recording arrives
        // with the read success action.
        Job prepared = read.with(j -> j.recording(null));
        AbpmJobs.store(home, home.resolve("jobs"), prepared);
        try (var app = TestApplication.startConfigured(home)) {
            Path export = Files.createDirectories(home.resolve("export"));
            // blockingFirst takes the current configuration from the store, so the change sets
            // only reportExportPath and keeps every other setting.
            var config = app.store.select(ClientConfigurationSelectors.selectConfig).blockingFirst();
            app.await(ClientConfigurationUpdateSuccessAction.class, () -> app.dispatchFromPage(new ClientConfigurationChangeAction(
                    config.with(c -> c.reportExportPath(export.toString())), Set.of("reportExportPath"))));

            var repository = app.get(JobRepository.class);
            var created = app.await(JobReportCreateSuccessAction.class, () -> app.store.dispatch(
                    new DeviceReadRecordingSuccessAction(read.getRecording(), read.getRecording().getDevice(), prepared)));
            // The file name is built from the last name, the first name, the time of the first
            // measurement and the device serial, all as AbpmJobs sets them.
            assertEquals("Mustermann_Erika_2024-03-04_1000_SN0815.pdf", created.blobFileReference.getBlobName());
            byte[] pdf = Files.readAllBytes(repository.getBlobDir(prepared).resolve(created.blobFileReference.getBlobName()));
            // Only the %PDF header that every PDF file starts with is checked here.
            assertEquals("%PDF", new String(pdf, 0, 4));

            var shown = app.await(ReportPrepareViewerSuccessAction.class,
                    () -> app.dispatchFromPage(new ReportPrepareViewerAction(prepared.getId())));
            assertEquals("report://flow.report/Mustermann_Erika_2024-03-04_1000_SN0815.pdf", shown.url);
            // The interceptor is called directly with the viewer URL, and its response body must
            // equal the stored report byte for byte.
            var response = app.get(StaticContentInterceptor.class)
                    .on(new InterceptUrlRequestCallback.Params(new UrlRequest(shown.url, "GET"), null));
            assertArrayEquals(pdf, response.job().body());

            // Validation success starts the export, which finishes on its own, so the test polls
            // until the file appears.
            app.store.dispatch(new JobValidateSuccessAction(prepared, shown.url));
            Path exported = export.resolve(created.blobFileReference.getBlobName());
            TestApplication.until(() -> Files.exists(exported));
            assertArrayEquals(pdf, Files.readAllBytes(exported));

            // A regular file at the export folder's path makes the export path unusable; after the
            // refused export it must still be a regular file.
            Files.delete(exported);
            Files.delete(export);
            Files.writeString(export, "not a folder");
            app.await(ReportExportPathNotAccessibleAction.class, () -> app.store.dispatch(new JobReportExportAction(prepared)));
            assertTrue(Files.isRegularFile(export));
        }
    }
}
