/*
 * Checks the configuration jobs of the running program. These are the installation identity and
 * saved configuration surviving a restart, the form's validation of the job data path, and the
 * migration and saving of the workspace file. Each test runs in its own temporary home. It uses
 * either startConfigured, which gives a set-up program, or create followed by an
 * ApplicationStartupAction, which runs startup without the window and lets the test wait for the
 * action that marks a given step done.
 */
package de.fenbetia.desktopclient.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationChangeAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormRequestAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormShowAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormValidationAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormValidationFailureAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormValidationSuccessAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationFailureAction;
import de.fenbetia.desktopclient.configuration.actions.TableSortConfigurationUpdateAction;
import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsLoadedAction;
import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsUpdateSuccessAction;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.TableSortConfiguration.SortColumn;
import de.fenbetia.desktopclient.model.configuration.TableSortConfiguration.SortDirectionId;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.ui.application.effect.startup.ApplicationStartupAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigurationJobsTest {

    @TempDir
    Path home;

    @Test
    void startUpWithoutTheWindowKeepsTheInstallationAndReadsTheSavedConfiguration() throws Exception {
        // Held outside the first try so that the second program run, in the same home, can be
        // compared against it.
        String installationId;
        try (var app = TestApplication.startConfigured(home)) {
            installationId = app.store.getValue(InstallationConfigurationState.class).getInstallationId();
            // The identity is written to .flow/installation.json in the home, which the second run
            // reads back.
            assertTrue(Files.readString(home.resolve(".flow/installation.json")).contains(installationId));
        }
        try (var app = TestApplication.create(home)) {
            // The test waits until the job deposit box reports its initialisation before reading
            // the state.
            app.await(JobDepositBoxInitializeSuccessAction.class, () -> app.store.dispatch(new ApplicationStartupAction()));
            assertEquals(installationId, app.store.getValue(InstallationConfigurationState.class).getInstallationId());
            assertEquals(home.resolve("jobs").toString(),
                    app.store.getValue(ClientConfigurationState.class).getConfig().getJobDataPath());
        }
    }

    @Test
    void theFormValidatesTheJobDataPathAndARejectedChangeIsNotStored() throws Exception {
        Path file = Files.createFile(home.resolve("file"));
        try (var app = TestApplication.startConfigured(home)) {
            var shown = app.await(ClientConfigurationFormShowAction.class,
                    () -> app.dispatchFromPage(new ClientConfigurationFormRequestAction()));
            ClientConfiguration config = shown.getEntity();
            // The form is not forced on the user: its dialog can be closed.
            assertFalse(shown.dialogConfig.isDisableClose());

            app.await(ClientConfigurationFormValidationSuccessAction.class,
                    () -> app.dispatchFromPage(new ClientConfigurationFormValidationAction(config, UUID.randomUUID().toString())));
            // Three ways the job data path fails are tried: empty, pointing at an existing file,
            // and a path below that file. Each must report "jobDataPath" first, and the bad value
            // serves as the assertion message.
            for (String bad : new String[] {"", file.toString(), file.resolve("sub").toString()}) {
                var failure = app.await(ClientConfigurationFormValidationFailureAction.class, () -> app.dispatchFromPage(
                        new ClientConfigurationFormValidationAction(config.with(c -> c.jobDataPath(bad)), UUID.randomUUID().toString())));
                assertEquals("jobDataPath", failure.validationResult.getProblems().getFirst().getPropertyPath(), bad);
            }

            // Storing the change, not only validating the form, runs the same check and fails with
            // the single code path.already.exists.as.file.
            var rejected = app.await(ClientConfigurationValidationFailureAction.class, () -> app.dispatchFromPage(
                    new ClientConfigurationChangeAction(config.with(c -> c.jobDataPath(file.toString())), Set.of("jobDataPath"))));
            assertEquals(List.of("path.already.exists.as.file"),
                    rejected.data.getProblems().stream().map(ValidationProblem::getCode).toList());
            // The repository still returns the original path, so the rejected change was never
            // persisted.
            assertEquals(config.getJobDataPath(),
                    app.get(ClientConfigurationRepository.class).readConfig().orElseThrow().getJobDataPath());
        }
    }

    @Test
    void aVersionOneWorkspaceFileIsMigratedOnReadAndAChangeFromThePageIsSaved() throws Exception {
        Path file = Files.createDirectories(home.resolve(".flow")).resolve("workspace.json");
        // A workspace file without a version field, with sort column and direction in lowercase
        // and the sort setting keyed by the completed-jobs id "job.state.completed".
        Files.writeString(file, """
                {"lastFrameWidth": 900, "sortConfiguration": {"tableSortConfigurations": [
                  {"id": "job.state.completed", "sortColumn": "lastname", "sortDirectionId": "desc"}]}}""");
        try (var app = TestApplication.create(home)) {
            var loaded = app.await(WorkspaceSettingsLoadedAction.class, () -> app.store.dispatch(new ApplicationStartupAction()));
            // "lastname" and "desc" are read as LAST_NAME and DESC for the COMPLETED stage, and
            // the frame width of 900 is kept.
            var completed = loaded.getEntity().getSortConfiguration().getConfigurationFor(JobStage.COMPLETED);
            assertEquals(SortColumn.LAST_NAME, completed.getSortColumn());
            assertEquals(SortDirectionId.DESC, completed.getSortDirectionId());
            assertEquals(900, loaded.getEntity().getLastFrameWidth());

            // A sort change comes from the page; the test waits for the update success before
            // loading the file.
            app.await(WorkspaceSettingsUpdateSuccessAction.class, () -> app.dispatchFromPage(
                    new TableSortConfigurationUpdateAction(completed.with(t -> t.sortColumn(SortColumn.SCHEDULED_FOR)))));
            var saved = app.get(WorkspaceSettingsStore.class).load();
            // The saved file is version 2 with the new sort column and still keeps the migrated
            // frame width.
            assertEquals(2, saved.getVersion());
            assertEquals(SortColumn.SCHEDULED_FOR, saved.getSortConfiguration().getConfigurationFor(JobStage.COMPLETED).getSortColumn());
            assertEquals(900, saved.getLastFrameWidth());
        }
    }
}
