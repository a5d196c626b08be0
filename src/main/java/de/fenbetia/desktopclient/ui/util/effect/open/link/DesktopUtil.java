/*
 * Injectable singleton that wraps java.awt.Desktop and native folder pickers, using the
 * application controller only to get the owning frame. open and openLink pass a file or URI to the
 * operating system: open turns IOException into DesktopException, and openLink reports the outcome
 * as a boolean. chooseDirectory first turns the preset into an existing path or the user home,
 * then branches on the operating system. Windows goes through WindowsFileDialog's native call,
 * macOS through an AWT FileDialog, and any other system gets an empty result.
 */
package de.fenbetia.desktopclient.ui.util.effect.open.link;

import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.ui.application.ApplicationController;

import jakarta.inject.Singleton;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DesktopUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopUtil.class);
    private final ApplicationController applicationController;

    public DesktopUtil(ApplicationController applicationController) {
        this.applicationController = applicationController;
    }

    public void open(File file) throws DesktopException {
        try {
            Desktop.getDesktop().open(file);
        } catch (IOException e) {
            throw new DesktopException(e);
        }
    }

    /**
     * Open the application link in the default browser.
     *
     * @param link Link to be opened
     * @return true if successfully opened, false otherwise.
     */
    public boolean openLink(String link) {
        // Null when the platform has no Desktop support, so the next check covers both a missing
        // Desktop and missing BROWSE support.
        final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                // URI.create throws IllegalArgumentException for a malformed link, and the broad
                // catch turns that into false.
                URI changelogUri = URI.create(link);
                desktop.browse(changelogUri);
                return true;
            } catch (Exception e) {
                LOGGER.error("Could not open link in browser. Link: {}", link, e);
                return false;
            }
        } else {
            return false;
        }
    }

    private Path getPresetPathOrDefault(String directory) {
        Path presetPath;
        // A null or non-existent directory falls back to user.home, while any existing path, even
        // a plain file, is kept unchanged.
        if (directory == null) {
            presetPath = Paths.get(System.getProperty("user.home"));
        } else {
            presetPath = Paths.get(directory);
            if (!presetPath.toFile().exists()) {
                presetPath = Paths.get(System.getProperty("user.home"));
            }
        }
        return presetPath;
    }

    public Optional<String> chooseDirectory(String directory)
            throws FileDialogDllException {
        final Path presetPath = getPresetPathOrDefault(directory);
        if (SystemUtils.IS_OS_WINDOWS) {
            return chooseDirectoryWindows(presetPath);
        } else if (SystemUtils.IS_OS_MAC) {
            return chooseDirectoryMacOS(presetPath);
        } else {
            LOGGER.error("Unsupported OS: {}", SystemUtils.OS_NAME);
            return Optional.empty();
        }
    }

    private Optional<String> chooseDirectoryMacOS(Path presetDirectory) {
        FileDialog fileDialog = new FileDialog(applicationController.getFrame(),
                I18n.$("Choose directory"), FileDialog.LOAD);
        // Asks the macOS AWT dialog to pick folders rather than files; the property is
        // process-wide and is never cleared here.
        System.setProperty("apple.awt.fileDialogForDirectories", "true");
        fileDialog.setDirectory(presetDirectory.toString());
        fileDialog.setModal(true);
        fileDialog.setMultipleMode(false);
        fileDialog.setMode(FileDialog.LOAD);
        // Blocks until the user closes the dialog, because it is modal.
        fileDialog.setVisible(true);
        // Cancelling leaves getFile null, so both parts must be present to build a result.
        if (!Objects.isNull(fileDialog.getDirectory()) && !Objects.isNull(fileDialog.getFile())) {
            return Optional.of(fileDialog.getDirectory() + fileDialog.getFile());
        } else {
            return Optional.empty();
        }
    }

    private Optional<String> chooseDirectoryWindows(Path presetPath)
            throws FileDialogDllException {
        String result = WindowsFileDialog.showDirectoryDialog(applicationController.getFrame(),
                I18n.$("Choose directory"), presetPath.toString());
        // Gives focus back to the main frame once the native dialog has returned.
        applicationController.getFrame().requestFocus();
        // A null string from the native dialog becomes Optional.empty().
        return Optional.ofNullable(result);
    }

    /**
     * Checked wrapper so callers of open deal with any Desktop IOException under one type.
     */
    public static class DesktopException extends IOException {
        public DesktopException(Exception e) {
            super(e);
        }
    }

    /**
     * Thrown when the native library cannot be extracted, loaded or called, or when the dialog is
     * requested off Windows.
     */
    public static class FileDialogDllException extends IOException {
        public FileDialogDllException(String message, Throwable cause) {
            super(message, cause);
        }

        public FileDialogDllException(String message) {
            super(message);
        }
    }
}
