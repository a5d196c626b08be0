package de.fenbetia.desktopclient.ui.util.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.ui.util.effect.choose.directory.ApplicationChooseDirectoryAction;
import de.fenbetia.desktopclient.ui.util.effect.choose.directory.ApplicationChooseDirectoryFailureAction;
import de.fenbetia.desktopclient.ui.util.effect.open.link.ApplicationOpenLinkAction;
import de.fenbetia.desktopclient.ui.util.effect.open.link.ApplicationOpenLinkFailureAction;

import java.nio.file.Path;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilEffectsTest {

    @TempDir
    Path home;

    /**
     * Opening a link needs a desktop that can browse, and choosing a directory has native dialogs
     * on Windows and macOS only; elsewhere (and here) the page gets the failure answers.
     */
    @Test
    void thePageGetsFailureAnswersWhereNoBrowserOrDirectoryDialogIsAvailable() throws Exception {
        assumeFalse(SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC, "a native directory dialog would open");
        try (var app = TestApplication.create(home)) {
            // Not a valid URI, so no browser opens even on a desktop that could browse.
            String link = "https://flow.localhost/no such page";
            var failed = app.await(ApplicationOpenLinkFailureAction.class, () -> app.dispatchFromPage(new ApplicationOpenLinkAction(link)));
            assertEquals(link, failed.link);
            app.await(ApplicationChooseDirectoryFailureAction.class,
                    () -> app.dispatchFromPage(new ApplicationChooseDirectoryAction(home.toString())));
        }
    }
}
