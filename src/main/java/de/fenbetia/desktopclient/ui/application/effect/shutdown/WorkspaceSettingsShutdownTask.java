/*
 * Saves the workspace settings when the application shuts down, as one of ShutDownManager's
 * graceful tasks. The controller returns settings only when the window dimensions have changed, so
 * an unchanged layout causes no write. A failed save is logged here with its own message. A save
 * that takes longer than two seconds is interrupted and abandoned by ShutDownManager.
 */
package de.fenbetia.desktopclient.ui.application.effect.shutdown;

import de.fenbetia.desktopclient.configuration.WorkspaceSettingsStore;
import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.desktopclient.ui.application.ApplicationController;

import io.avaje.inject.Component;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the {@link WorkspaceSettings} on shutdown. It only writes if the window dimensions have changed since
 * the last save.
 */
@Component
public class WorkspaceSettingsShutdownTask implements GracefulShutdownTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceSettingsShutdownTask.class);

    /**
     * Tasks run in ascending order, so any task with a value below 100 runs before this one.
     */
    public static final int SHUTDOWN_ORDER = 100;
    /**
     * Applied per call by ShutDownManager.runWithTimeout; it bounds the whole save.
     */
    public static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(2);

    private static final String SAVE_ERROR = "Error saving WorkspaceSettings when shutting down the application";

    private final ApplicationController applicationController;
    private final WorkspaceSettingsStore workspaceSettingsStore;

    public WorkspaceSettingsShutdownTask(final ApplicationController applicationController,
                                         final WorkspaceSettingsStore workspaceSettingsStore) {
        this.applicationController = applicationController;
        this.workspaceSettingsStore = workspaceSettingsStore;
    }

    @Override
    public void shutdown() {
        // Saves only if the window dimensions were changed.
        applicationController.getWorkspaceSettingsIfWindowDimensionsHaveChanged()
                .ifPresent(settings -> {
                    try {
                        workspaceSettingsStore.save(settings);
                    } catch (Exception e) {
                        LOGGER.error(SAVE_ERROR, e);
                    }
                });
    }

    @Override
    public int shutdownOrder() {
        return SHUTDOWN_ORDER;
    }

    @Override
    public Duration shutdownTimeout() {
        return SHUTDOWN_TIMEOUT;
    }

}
