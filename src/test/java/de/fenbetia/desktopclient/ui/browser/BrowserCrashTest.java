package de.fenbetia.desktopclient.ui.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.RenderProcessTerminated;
import com.teamdev.jxbrowser.browser.event.TerminationStatus;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.ui.application.ApplicationState;
import de.fenbetia.desktopclient.ui.application.effect.restart.ApplicationRestartService;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserCrashTest {

    @TempDir
    Path home;

    @Test
    void aCrashedRenderProcessMarksTheBrowserCrashedAndRestartsTheApplication() throws Exception {
        List<String> restarts = new CopyOnWriteArrayList<>();
        // The real restart ends this JVM; the recorder notes the reason instead.
        var restarter = new ApplicationRestartService(null) {
            @Override
            public void performRestart(String reason) {
                restarts.add(reason);
            }
        };
        var browsers = new StandInBrowserBuilderFactory();
        try (var app = TestApplication.create(home, beans -> beans
                .bean(ApplicationRestartService.class, restarter)
                .bean(BrowserBuilderFactory.class, browsers))) {
            browsers.wire(app);
            // Building through the factory registers its crash listener on the browser; the engine
            // id "main" reappears in the restart reason.
            Browser browser = browsers.newBuilder().withEngineId("main").restartApplicationOnCrash().build();

            var crash = app.await(BrowserCrashedAction.class, () -> {
                // The normal termination is fired first, so the reason checked below shows that
                // only the crash produced the action.
                browser.fire(new RenderProcessTerminated(TerminationStatus.NORMAL_TERMINATION));
                browser.fire(new RenderProcessTerminated(TerminationStatus.PROCESS_CRASHED));
            });
            assertEquals("RenderProcessTerminated: PROCESS_CRASHED", crash.reason);
            TestApplication.until(() -> !restarts.isEmpty());
            // The reason takes the form "browser_crash: " + engine id + " / " + termination text.
            assertEquals(List.of("browser_crash: main / RenderProcessTerminated: PROCESS_CRASHED"), restarts);
            assertTrue(app.store.getValue(ApplicationState.class).isBrowserCrashed());
        }
    }
}
