/*
 * Feeds stored client configurations of model versions 1 and 2, as JSON trees, into the converter
 * the application builds for ClientConfiguration. It then checks the migrated result and its side
 * effects in the home folder. read() starts an unconfigured program only to obtain that converter
 * and closes it once the tree is read, so files written during migration are checked afterwards
 * from disk.
 */
package de.fenbetia.desktopclient.configuration.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.fenbetia.depositbox.DepositConverter;
import de.fenbetia.depositbox.DepositConverterFactory;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;
import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.desktopclient.model.configuration.TableSortConfiguration.SortDirectionId;
import de.fenbetia.desktopclient.model.job.JobStage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stored configurations of older model versions, read through the converter the repository uses. */
class ClientConfigurationMigrationTest {

    @TempDir
    Path home;

    /**
     * Reads the workspace file straight from disk with the shared mapper, independent of any
     * program run.
     */
    private WorkspaceSettings workspace() throws Exception {
        return ObjectMapperProvider.get().readValue(Files.readString(home.resolve(".flow/workspace.json")), WorkspaceSettings.class);
    }

    private ClientConfiguration read(int version, String json) throws Exception {
        try (var app = TestApplication.create(home)) {
            DepositConverter<ClientConfiguration> converter = app.get(DepositConverterFactory.class).create(ClientConfiguration.class);
            return converter.read(ObjectMapperProvider.get().readTree(json), "ClientConfiguration", version);
        }
    }

    @Test
    void aVersionOneConfigurationPassesEveryStepUpToTheCurrentModel() throws Exception {
        // A poll timestamp file in the home; migration from version 1 must remove it.
        Path pollTimestamp = Files.writeString(Files.createDirectories(home.resolve(".flow/hxh")).resolve("last-poll-timestamp"), "1");
        var config = read(1, """
                {"id": "Configuration", "dataPath": "/data", "language": "de-DE", "lastFrameWidth": 800,
                 "sortConfiguration": {"tableSortConfigurations": [{"id": "job.state.completed", "sortDirectionId": "asc"}]},
                 "gdtSettings": {"enabled": true, "exportFileName": "out.GDT"}}""");

        // The single "dataPath" of version 1 splits into two folders. "/data" becomes "/data/Jobs"
        // for job data and "/data/Reports" for report exports, built with Path.of so the separator
        // fits the platform.
        assertEquals(Path.of("/data", "Jobs").toString(), config.getJobDataPath());
        assertEquals(Path.of("/data", "Reports").toString(), config.getReportExportPath());
        assertFalse(Files.exists(pollTimestamp));
        // Frame width and table sorting move from the configuration into workspace.json, with
        // "asc" read as ASC for the completed stage.
        var workspace = workspace();
        assertEquals(800, workspace.getLastFrameWidth());
        assertEquals(SortDirectionId.ASC, workspace.getSortConfiguration().getConfigurationFor(JobStage.COMPLETED).getSortDirectionId());
        // The ".GDT" extension is stripped from the export name, and the old enabled flag becomes
        // GDT as the only active integration.
        assertEquals("out", config.getGdtSettings().getExportFileName());
        assertEquals(Set.of(IntegrationMode.GDT), Set.copyOf(config.getActiveIntegrations()));
        assertEquals("de-DE", config.getLanguage());
    }

    @Test
    void stepsLeaveWhatTheyDoNotOwn() throws Exception {
        // A workspace file that already exists at version 2 must keep its width of 500 rather than
        // take the configuration's 800.
        Files.writeString(Files.createDirectories(home.resolve(".flow")).resolve("workspace.json"), "{\"version\": 2, \"lastFrameWidth\": 500}");
        var config = read(2, """
                {"id": "Configuration", "lastFrameWidth": 800, "activeIntegrations": ["HL7"],
                 "gdtSettings": {"enabled": true, "exportFileName": ".gdt"}}""");

        // Starting at version 2 skips the version 1 steps: no job data path is derived, ".gdt"
        // stays as the whole export name, and the HL7 list is kept while the GDT enabled flag adds
        // nothing.
        assertNull(config.getJobDataPath());
        assertEquals(500, workspace().getLastFrameWidth());
        assertEquals(".gdt", config.getGdtSettings().getExportFileName());
        assertEquals(Set.of(IntegrationMode.HL7), Set.copyOf(config.getActiveIntegrations()));
    }
}
