/*
 * Drives the JSON API end to end the way the browser page reaches it. Each test starts a
 * configured application in a temporary home and builds an interceptor over the application's
 * router. call() wraps a body into an intercepted request and reads back the status and the JSON
 * answer. start() has to run before call(), since it sets the interceptor field that call() uses.
 * Assertions compare answers with the application's store, so a route's effect is checked where
 * the program keeps its state, not only in the response.
 */
package de.fenbetia.desktopclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback.Params;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobCreateAction;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.ui.application.ApplicationController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** The API routes as the page calls them: JSON requests through the interceptor ApplicationController builds. */
class ApiRoutesTest {

    @TempDir
    Path home;

    /**
     * Set by start() for the running test; call() cannot be used before it.
     */
    private AppRequestInterceptor interceptor;

    private record Answer(int status, JsonNode json) {
    }

    /**
     * Strings are sent byte for byte as UTF-8, so a test can send malformed JSON such as "{no
     * json". Any other object goes through the shared mapper, and null sends a request without
     * upload data.
     */
    private Answer call(String method, String path, Object body) {
        byte[] bytes = body == null ? null
                : body instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : ObjectMapperProvider.get().writeValueAsBytes(body);
        UrlRequestJob job = interceptor.on(new Params(new UrlRequest("http://" + ApplicationController.INTERNAL_DOMAIN + path, method),
                bytes == null ? null : new UploadData(bytes))).job();
        // The interceptor answers synchronously, so the job has to be complete as soon as on()
        // returns; otherwise status and body could not be read yet.
        assertTrue(job.isCompleted());
        // Every answer, errors included, is parsed as JSON, so a route answering with a non-JSON
        // body fails here rather than in a later assertion.
        return new Answer(job.options().httpStatus().value(), ObjectMapperProvider.get().readTree(job.body()));
    }

    private TestApplication start() throws Exception {
        var app = TestApplication.startConfigured(home);
        // The interceptor gets the internal domain, the classpath location of the page's resources
        // and the router taken from the running application.
        interceptor = new AppRequestInterceptor(ApplicationController.INTERNAL_DOMAIN,
                getClass().getResource("/app/browser/").toString(), null, app.get(ApiRouter.class));
        return app;
    }

    @Test
    void theConfigurationIsReadWrittenAndValidated() throws Exception {
        try (var app = start()) {
            var read = call("GET", "/api/configuration", null);
            assertEquals(200, read.status());
            var config = (ObjectNode) read.json();
            // The configured start places job data under the home's "jobs" folder; later steps
            // compare against this to show that a rejected write left it alone.
            assertEquals(home.resolve("jobs").toString(), config.get("jobDataPath").asText());

            // The PUT body wraps the configuration in a "configuration" member. ObjectNode.put
            // returns the same node, so config keeps the new report path in every later request
            // too.
            var written = call("PUT", "/api/configuration", "{\"configuration\":" + config.put("reportExportPath", home.toString()) + "}");
            assertEquals(200, written.status(), written.json().toString());
            // The store may change after the answer, so this polls until the new report path shows
            // up there.
            TestApplication.until(() -> home.toString().equals(app.store.getValue(ClientConfigurationState.class).getConfig().getReportExportPath()));

            config.put("jobDataPath", "");
            var rejected = call("PUT", "/api/configuration", "{\"configuration\":" + config + "}");
            // An empty job data path fails validation with 422, and the first problem points at
            // "jobDataPath"; the stored path stays the old one.
            assertEquals(422, rejected.status());
            assertEquals("jobDataPath", rejected.json().at("/problems/0/propertyPath").asText());
            assertEquals(home.resolve("jobs").toString(), app.store.getValue(ClientConfigurationState.class).getConfig().getJobDataPath());
            // The validate route takes the configuration itself, without the "configuration"
            // wrapper, and judges it without storing. With jobDataPath set to the home folder it
            // answers 200.
            assertEquals(422, call("POST", "/api/configuration/validate", config).status());
            assertEquals(200, call("POST", "/api/configuration/validate", config.put("jobDataPath", home.toString())).status());

            // "{}" is valid JSON but lacks the configuration member and answers 400, whereas a
            // body that is not JSON at all answers with the INVALID_REQUEST_BODY error.
            assertEquals(400, call("PUT", "/api/configuration", "{}").status());
            assertEquals("INVALID_REQUEST_BODY", call("PUT", "/api/configuration", "{no json").json().get("error").asText());
        }
    }

    /** Saving through PUT is IntegrationSettingsRoutesTest's; here the validate routes and the HL7 read. */
    @Test
    void theIntegrationSettingsAreJudgedWithoutSavingAndRead() throws Exception {
        Path in = Files.createDirectories(home.resolve("in"));
        Path out = Files.createDirectories(home.resolve("out"));
        String gdt = "{\"gdtActive\":true,\"gdtSettings\":{\"importDirectory\":\"%s\",\"exportDirectory\":\"%s\",\"exportFileName\":\"%s\"}}";
        try (var app = start()) {
            // With exportFileName "result.gdt" the validate route answers 422 on that field, while
            // plain "result" passes.
            var badName = call("POST", "/api/configuration/gdt-settings/validate", gdt.formatted(in, out, "result.gdt"));
            assertEquals(422, badName.status());
            assertEquals("gdtSettings.exportFileName", badName.json().at("/problems/0/propertyPath").asText());
            assertEquals(200, call("POST", "/api/configuration/gdt-settings/validate", gdt.formatted(in, out, "result")).status());
            // Validation stored nothing: the GDT settings still have no import directory and no
            // integration became active.
            assertTrue(call("GET", "/api/configuration/gdt-settings", null).json().get("importDirectory").isNull());
            assertTrue(app.store.getValue(ClientConfigurationState.class).getConfig().getActiveIntegrations().isEmpty());

            // The HL7 settings read returns a sending application even though none was saved.
            assertEquals("FLOW", call("GET", "/api/configuration/hl7-settings", null).json().get("sendingApplication").asText());
            // A body that turns HL7 on without an hl7Settings object answers 400, not 422 with
            // problems.
            assertEquals(400, call("POST", "/api/configuration/hl7-settings/validate", "{\"hl7Active\":true}").status());
        }
    }

    @Test
    void aJobIsReadChangedWithinItsWritableFieldsAndCompletedOnlyWhenValidatable() throws Exception {
        try (var app = start()) {
            // The job is created the way the page would create it; await returns the success
            // action, whose entity carries the new id.
            String id = app.await(JobCreateSuccessAction.class, () -> app.dispatchFromPage(new JobCreateAction())).getEntity().getId();
            var read = call("GET", "/api/jobs/" + id, null);
            assertEquals(200, read.status());
            assertEquals(id, read.json().get("id").asText());
            // An unknown id answers with the JOB_NOT_FOUND error code in the JSON body.
            assertEquals("JOB_NOT_FOUND", call("GET", "/api/jobs/no-such-job", null).json().get("error").asText());

            var changed = call("PATCH", "/api/jobs/" + id, "{\"findings\":{\"summary\":\"normal\"}}");
            assertEquals(200, changed.status(), changed.json().toString());
            assertEquals("normal", app.store.getValue(JobState.class).find(id).orElseThrow().getFindings().getSummary());

            // Adding the non-writable "stage" next to a writable field rejects the whole patch
            // with 400 and lists only the offending field, so the summary stays "normal" instead
            // of becoming "x".
            var refused = call("PATCH", "/api/jobs/" + id, "{\"findings\":{\"summary\":\"x\"},\"stage\":\"COMPLETED\"}");
            assertEquals(400, refused.status());
            assertEquals("[\"stage\"]", refused.json().get("fields").toString());
            // An empty patch object is refused with an error code of its own.
            assertEquals(JsonPaths.EMPTY_OBJECT, call("PATCH", "/api/jobs/" + id, "{}").json().get("error").asText());
            assertEquals("normal", app.store.getValue(JobState.class).find(id).orElseThrow().getFindings().getSummary());

            // A freshly created job cannot be completed even with findings supplied; the route
            // answers 409 with JOB_NOT_VALIDATABLE.
            var notValidatable = call("POST", "/api/jobs/" + id + "/complete", "{\"findings\":{\"summary\":\"done\"}}");
            assertEquals(409, notValidatable.status());
            assertEquals("JOB_NOT_VALIDATABLE", notValidatable.json().get("error").asText());
        }
    }
}
