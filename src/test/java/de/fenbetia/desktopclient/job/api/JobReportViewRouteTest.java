/*
 * Requests the report view of stored ABPM jobs through AppRequestInterceptor, the interceptor for
 * the browser's internal-domain requests, and checks the JSON it returns. Both jobs come from
 * AbpmJobs with the same day and night values. One has its recording removed, so instead of a view
 * it must yield 404 with the error code REPORT_VIEW_NOT_AVAILABLE.
 */
package de.fenbetia.desktopclient.job.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.api.AppRequestInterceptor;
import de.fenbetia.desktopclient.core.report.AbpmJobs;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.ui.application.ApplicationController;

import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;

class JobReportViewRouteTest {

    @TempDir
    Path home;

    @Test
    void thePageGetsTheReportViewOfAnAbpmJobAndNotFoundWithoutRecording() throws Exception {
        Job recorded = AbpmJobs.job(AbpmJobs.dayNight(140, 90, 115, 72));
        Job unrecorded = AbpmJobs.job(AbpmJobs.dayNight(140, 90, 115, 72)).with(j -> j.recording(null));
        // Both jobs are written under home before startup, so the running app finds them in its
        // jobs folder.
        AbpmJobs.store(home, home.resolve("jobs"), recorded, unrecorded);
        try (var app = TestApplication.startConfigured(home)) {
            // The interceptor gets the internal domain, the bundled browser resources and the
            // app's ApiRouter, so API paths reach the same router the page uses.
            var interceptor = new AppRequestInterceptor(ApplicationController.INTERNAL_DOMAIN,
                    getClass().getResource("/app/browser").toString(), null, app.get(ApiRouter.class));

            var view = get(interceptor, recorded);
            assertEquals(HttpStatus.OK, view.options().httpStatus());
            JsonNode json = ObjectMapperProvider.get().readTree(view.body());
            assertEquals("Erika Mustermann", json.at("/patientRecordingInfoPanel/fullName/value").asText(), json.toString());
            // The recorded job's view lists 24 measurement events. The whole JSON is passed as the
            // failure message so a mismatch shows what came back.
            assertEquals(24, json.at("/measurementTable/events").size(), json.toString());

            var missing = get(interceptor, unrecorded);
            assertEquals(HttpStatus.NOT_FOUND, missing.options().httpStatus());
            assertEquals("REPORT_VIEW_NOT_AVAILABLE", ObjectMapperProvider.get().readTree(missing.body()).at("/error").asText());
        }
    }

    /**
     * Builds a GET URL for the report-view path on the internal domain. It returns the
     * UrlRequestJob the interceptor produces, whose options carry the status and whose body
     * carries the JSON.
     */
    private static com.teamdev.jxbrowser.net.UrlRequestJob get(AppRequestInterceptor interceptor, Job job) {
        String url = "http://" + ApplicationController.INTERNAL_DOMAIN + "/api/jobs/" + job.getId() + "/report-view";
        return interceptor.on(new InterceptUrlRequestCallback.Params(new UrlRequest(url, "GET"), null)).job();
    }
}
