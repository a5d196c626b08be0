/*
 * Restarts the running application by closing this instance and launching a fresh one through the
 * packaged launcher. The first call to performRestart runs every graceful shutdown task through
 * ShutDownManager. It then spawns a detached shell process that sleeps RESTART_DELAY_SECONDS and
 * starts the launcher, and exits the JVM. The launcher location comes from Install4J/exe4j system
 * properties, so outside a packaged install no launcher is found and the JVM exits with code 1.
 * The restartInProgress flag lets only one restart run per instance.
 */
package de.fenbetia.desktopclient.ui.application.effect.restart;

import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;

import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application restart service.
 */
@Singleton
public class ApplicationRestartService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationRestartService.class);

    /** Seconds the restarter waits before launching the new instance. */
    private static final int RESTART_DELAY_SECONDS = 2;

    /**
     * The ShutDownManager is fetched from this provider inside performRestart, not at
     * construction.
     */
    private final Provider<ShutDownManager> shutDownManagerProvider;
    /**
     * Set once and never reset: both branches of performRestart end in System.exit, so a flag that
     * is already set means a restart is underway.
     */
    private final AtomicBoolean restartInProgress = new AtomicBoolean(false);

    public ApplicationRestartService(Provider<ShutDownManager> shutDownManagerProvider) {
        this.shutDownManagerProvider = shutDownManagerProvider;
    }

    public void performRestart(String reason) {
        // compareAndSet lets exactly one caller through, even across threads; later callers return
        // at once without waiting for the first.
        if (!restartInProgress.compareAndSet(false, true)) {
            LOGGER.info("Restart already in progress, ignoring duplicate trigger: {}", reason);
            return;
        }
        LOGGER.info("Application restart initiated. Reason: {}", reason);

        ShutDownManager shutDownManager = shutDownManagerProvider.get();
        // The tasks finish before the restarter is spawned, so the restarter's delay starts only
        // after the workspace has been saved.
        shutDownManager.performGracefulShutdownOperations();


        // System.exit also runs JVM shutdown hooks. If the ShutdownHookInstaller hook is
        // registered, its second graceful-shutdown call returns almost immediately because the
        // latch is already released.
        if (startRestarterProcess()) {
            LOGGER.info("Restart process launched, exiting current instance.");
            System.exit(0);
        } else {
            LOGGER.warn("Could not restart automatically - manual restart required.");
            System.exit(1);
        }
    }

    /**
     * Starts a restarter process that waits a short delay and then
     * launches a fresh instance via the original installer (Install4J/exe4j) launcher.
     * The launcher path is detected from Install4J/exe4j system properties.
     *
     * @return {@code true} if the restarter process was successfully started
     */
    boolean startRestarterProcess() {
        // Null means none of the three property lookups produced a path.
        String launcherPath = findLauncherPath();
        if (launcherPath == null) {
            LOGGER.warn("No Install4J/exe4j launcher found - restart not possible (dev environment?)");
            return false;
        }

        try {
            ProcessBuilder pb;
            if (SystemUtils.IS_OS_WINDOWS) {
                // PowerShell single-quoted strings escape a quote by doubling it, so
                // C:\It's\flow.exe becomes 'C:\It''s\flow.exe'.
                String escapedPath = launcherPath.replace("'", "''");
                String command = String.format(
                        "Start-Sleep -Seconds %d; Start-Process -FilePath '%s'",
                        RESTART_DELAY_SECONDS, escapedPath);
                pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command", command);
            } else {
                // Close the quote, emit an escaped quote, reopen: keeps the path a single shell word
                String escapedPath = launcherPath.replace("'", "'\\''");
                // open -n asks macOS to start a new instance of the bundle. With the escape above,
                // /Apps/It's Flow.app becomes '/Apps/It'\''s Flow.app'.
                String command = String.format("sleep %d && open -n '%s'", RESTART_DELAY_SECONDS, escapedPath);
                pb = new ProcessBuilder("/bin/sh", "-c", command);
            }

            // Discarding both streams leaves no pipe for this JVM to drain, so the child does not
            // depend on this process once it exits.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            // The Process handle is dropped. True only means the shell started, not that the
            // launcher later ran.
            pb.start();
            LOGGER.info("Restarter process started for: {}", launcherPath);
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to start restarter process", e);
            return false;
        }
    }

    /**
     * Resolves the launcher executable (EXE4J / INSTALL4J) from system properties.
     *
     * @return the absolute path to the FLOW launcher executable or app bundle, or {@code null} if not found
     */
    String findLauncherPath() {
        // Lookups run in a fixed order. exe4j.moduleName is returned as-is with no existence
        // check, then install4j.exeDir is scanned, then the macOS app directory is tried.
        String moduleName = System.getProperty("exe4j.moduleName");
        if (moduleName != null && !moduleName.isBlank()) return moduleName;

        String exeDir = System.getProperty("install4j.exeDir");
        if (exeDir != null && !exeDir.isBlank()) {
            String launcher = findFlowExecutableInDir(exeDir);
            if (launcher != null) return launcher;
        }

        // macOS fallback: .app bundle.
        String appDir = System.getProperty("install4j.appDir");
        // May still return null when no matching .app bundle exists.
        if (appDir != null && !appDir.isBlank()) {
            return findMacOsApp(appDir);
        }

        return null;
    }

    /**
     * Returns the first match in listFiles order. That order is not guaranteed, so when several
     * files qualify, which one wins depends on the listing.
     */
    private String findFlowExecutableInDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) { return null; }
        File[] files = dir.listFiles();
        if (files == null) { return null; }

        for (File file : files) {
            String name = file.getName().toLowerCase();
            // Names are lowercased first. "Flow.exe" matches, while "flow.log" and "Flow.CFG" are
            // excluded by their endings.
            if (file.isFile() && file.canExecute()
                    && name.contains("flow")
                    && !name.endsWith(".log")
                    && !name.endsWith(".cfg")
                    && !name.endsWith(".conf")) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * If appDir itself ends in ".app", it is returned directly. Otherwise the first sibling whose
     * lowercased name contains "flow" and which ends in ".app" is used. The ".app" check is
     * case-sensitive.
     */
    private String findMacOsApp(String appDir) {
        File dir = new File(appDir);
        if (dir.getName().endsWith(".app")) {
            return dir.getAbsolutePath();
        }
        File parent = dir.getParentFile();
        if (parent != null) {
            File[] apps = parent.listFiles((d, name) ->
                    name.toLowerCase().contains("flow") && name.endsWith(".app"));
            if (apps != null && apps.length > 0) {
                return apps[0].getAbsolutePath();
            }
        }
        return null;
    }
}
