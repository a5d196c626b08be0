/*
 * Calls the router directly, without the browser interceptor. It checks that the GDT and HL7
 * settings routes validate folders against the file system and against each other before storing,
 * and that saving one integration keeps the other. fields() turns a 422 answer into the set of
 * property paths its problems name, so the expected field sets don't depend on problem order.
 */
package de.fenbetia.desktopclient.api.routes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.api.ApiResponse;
import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationSettingsRoutesTest {

    @TempDir
    Path home;

    /**
     * Fails the test unless the answer is 422, then collects each problem's property path; a path
     * named twice counts once.
     */
    private static Set<String> fields(ApiResponse response) {
        assertEquals(422, response.status().value());
        return ((ValidationResult) response.body()).getProblems().stream()
                .map(ValidationProblem::getPropertyPath).collect(Collectors.toSet());
    }

    @Test
    void validSettingsAreStoredAndAMissingOrSharedFolderAnswers422() throws Exception {
        try (var app = TestApplication.startConfigured(home)) {
            var router = app.get(ApiRouter.class);
            // The folders are created up front because the settings are checked against existing
            // directories; only "missing" is left uncreated.
            Path gdtIn = Files.createDirectories(home.resolve("gdt-in")), gdtOut = Files.createDirectories(home.resolve("gdt-out"));
            Path hl7Out = Files.createDirectories(home.resolve("hl7-out")), quarantine = Files.createDirectories(home.resolve("q"));
            var gdt = """
                    {"gdtActive":true,"gdtSettings":{"importDirectory":"%s","exportDirectory":"%s","importFileName":"o.gdt","exportFileName":"r"}}""";
            var hl7 = """
                    {"hl7Active":true,"hl7Settings":{"sendingFacility":"F","receivingApplication":"A","receivingFacility":"B",
                    "abpmServiceCodes":"ABPM","fileDrop":{"importDirectory":"%s","exportDirectory":"%s","quarantineDirectory":"%s"}}}""";

            // An import directory that does not exist is the only problem reported.
            assertEquals(Set.of("gdtSettings.importDirectory"), fields(router.route("PUT", "/api/configuration/gdt-settings",
                    gdt.formatted(home.resolve("missing"), gdtOut).getBytes())));
            // A one-element array lets the lambda passed to await hand the response out, since a
            // captured local variable would have to be effectively final.
            var saved = new ApiResponse[1];
            app.await(ClientConfigurationUpdateSuccessAction.class, () -> saved[0] = router.route("PUT",
                    "/api/configuration/gdt-settings", gdt.formatted(gdtIn, gdtOut).getBytes()));
            assertEquals(200, saved[0].status().value());
            var stored = (GdtSettings) router.route("GET", "/api/configuration/gdt-settings", null).body();
            assertEquals(gdtOut.toString(), stored.getExportDirectory());
            // The export name was stored as "r", and the sequential file name adds the ".gdt"
            // extension, giving "r.gdt".
            assertEquals("r.gdt", stored.sequentialExportFileName());

            // HL7 may not read from the folder GDT writes into
            assertEquals(Set.of("gdtSettings.exportDirectory", "hl7Settings.fileDrop.importDirectory"), fields(router.route(
                    "PUT", "/api/configuration/hl7-settings", hl7.formatted(gdtOut, hl7Out, quarantine).getBytes())));
            // With an import folder of its own, the same HL7 body passes.
            var hl7In = Files.createDirectories(home.resolve("hl7-in"));
            assertEquals(200, router.route("PUT", "/api/configuration/hl7-settings",
                    hl7.formatted(hl7In, hl7Out, quarantine).getBytes()).status().value());
            // Read from the repository rather than the store, so this checks what was persisted:
            // both integrations are active, and the GDT import folder from the first save is still
            // present after the HL7 save.
            var persisted = app.get(ClientConfigurationRepository.class).readConfig().orElseThrow();
            assertEquals(ImmutableSet.of(IntegrationMode.GDT, IntegrationMode.HL7), persisted.getActiveIntegrations());
            assertEquals(hl7In.toString(), persisted.getHl7Settings().getFileDrop().getImportDirectory());
            assertEquals(gdtIn.toString(), persisted.getGdtSettings().getImportDirectory());
        }
    }
}
