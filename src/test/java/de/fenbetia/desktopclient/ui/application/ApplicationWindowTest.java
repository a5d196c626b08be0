package de.fenbetia.desktopclient.ui.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsLoadedAction;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateCheckAction;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.ui.application.effect.connect.ApplicationConnectedAction;
import de.fenbetia.desktopclient.ui.application.effect.connect.ApplicationConnector;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.desktopclient.ui.application.effect.startup.ApplicationStartupAction;
import de.fenbetia.desktopclient.ui.browser.BrowserBuilderFactory;
import de.fenbetia.desktopclient.ui.browser.StandInBrowserBuilderFactory;
import de.fenbetia.desktopclient.ui.systemtray.SystemTrayManager;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window, page bridge and tray behind the licence check, under a display (CI: xvfb-run). The
 * browser is the JxBrowser stand-in's, built by StandInBrowserBuilderFactory; the test plays the
 * page by putting window.jsConnector on the frame before the start page loads.
 */
class ApplicationWindowTest {

    @TempDir
    Path home;

    /**
     * Holds each JSON string the application passes to the page's dispatch; a copy-on-write list
     * lets entries be added from another thread while the test reads it.
     */
    private final List<String> toPage = new CopyOnWriteArrayList<>();
    private TestApplication app;
    private ExitRecorder exits;
    private JFrame frame;
    private JsObject window;

    /** ShutDownManager whose shutdownApplication runs the graceful tasks and notes the exit code instead of exiting. */
    private static final class ExitRecorder extends ShutDownManager {
        /**
         * Volatile because shutdown may be requested on a thread other than the test's.
         */
        volatile Integer exitCode;

        ExitRecorder(List<GracefulShutdownTask> tasks) {
            super(tasks);
        }

        @Override
        public void shutdownApplication(int returnCode) {
            // The graceful tasks run just as in a real shutdown, and only the process exit is
            // replaced by recording the code.
            performGracefulShutdownOperations();
            exitCode = returnCode;
        }
    }

    @BeforeEach
    void needsADisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display; CI runs these under xvfb-run");
    }

    /** Starts as StartUpManager does, on the event thread, up to the shown window and the page handshake. */
    private ApplicationController open() throws Exception {
        var browsers = new StandInBrowserBuilderFactory();
        // The list starts empty because the tasks are beans of the same scope that needs the
        // recorder; it is filled once the scope exists.
        List<GracefulShutdownTask> tasks = new ArrayList<>();
        exits = new ExitRecorder(tasks);
        app = TestApplication.create(home, beans -> beans
                .bean(BrowserBuilderFactory.class, browsers)
                .bean(ShutDownManager.class, exits));
        // Wiring has to wait until create has returned, because the factory takes its properties,
        // store and file utilities from the scope.
        browsers.wire(app);
        tasks.addAll(app.scope.list(GracefulShutdownTask.class));
        // Assigned before the start-up dispatch, so whichever step builds the browser finds the
        // fake page ready.
        browsers.onBuild = browser -> {
            window = browser.mainFrame().orElseThrow().executeJavaScript("window");
            var page = new JsObject();
            // The callback stores the first argument of each call, which is the JSON of an action
            // sent to the page.
            page.putProperty("dispatch", (JsFunctionCallback) args -> toPage.add((String) args[0]));
            window.putProperty("jsConnector", page);
        };
        app.await(WorkspaceSettingsLoadedAction.class, () -> app.store.dispatch(new ApplicationStartupAction()));
        var controller = app.get(ApplicationController.class);
        // initialize runs on the event thread as Swing requires, and await returns only once the
        // page handshake has produced ApplicationConnectedAction.
        app.await(ApplicationConnectedAction.class, () -> onEdt(controller::initialize));
        TestApplication.until(() -> controller.getFrame() != null && controller.getFrame().isShowing());
        frame = controller.getFrame();
        return controller;
    }

    @AfterEach
    void close() throws Exception {
        // app is null when open never ran or when the test already called close, so a second close
        // does nothing.
        if (app != null) {
            app.close();
            SwingUtilities.invokeAndWait(frame::dispose);
            app = null;
        }
    }

    private static void onEdt(Runnable task) {
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (Exception e) {
            // invokeAndWait throws checked exceptions, including a wrapped failure of the task
            // itself; they are rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private List<String> typesSentToPage() {
        // Parses each recorded JSON string and keeps its "type" field, which names the action.
        return toPage.stream().map(json -> ObjectMapperProvider.get().readTree(json).get("type").asText()).toList();
    }

    @Test
    void theWindowShowsTheBrowserAtDefaultBoundsAndReopensWhereItWasLeft() throws Exception {
        open();
        assertEquals("FLOW", frame.getTitle());
        assertInstanceOf(BrowserView.class, frame.getContentPane().getComponent(0));
        Rectangle screen = frame.getGraphicsConfiguration().getBounds();
        Rectangle bounds = frame.getBounds();
        // The default size is 80% of the screen, but at least 1280x720. A 1920x1080 screen gives
        // 1536x864; a 1366x768 screen gives 1092x614, which is raised to 1280x720.
        assertEquals(new Dimension(Math.max((int) (screen.width * 0.8), 1280), Math.max((int) (screen.height * 0.8), 720)), bounds.getSize());
        // The window opens centred on its screen, within one pixel.
        assertEquals(screen.getCenterX(), bounds.getCenterX(), 1);
        assertEquals(screen.getCenterY(), bounds.getCenterY(), 1);

        // The X server answers a move asynchronously; both ends must have settled before the save.
        var robot = new Robot();
        robot.waitForIdle();
        onEdt(() -> frame.setBounds(10, 20, 800, 600));
        robot.waitForIdle();
        TestApplication.until(() -> frame.getBounds().equals(new Rectangle(10, 20, 800, 600)));
        // close runs the application's shutdown and open starts it fresh on the same home, so the
        // bounds seen next must come from what the first run saved there.
        close();
        open();
        assertEquals(new Rectangle(10, 20, 800, 600), frame.getBounds());
    }

    @Test
    void afterTheHandshakeThePageSendsActionsToTheStoreAndGetsSharedActionsBack() throws Exception {
        open();
        var javaConnector = window.<JsFunctionCallback>property("javaConnector").orElseThrow();
        // The function the page calls is the ApplicationConnector bean itself.
        assertSame(app.get(ApplicationConnector.class), javaConnector);
        // Actions dispatched during start-up, such as the loaded settings, reach the page once it
        // is connected.
        TestApplication.until(() -> typesSentToPage().contains("WorkspaceSettingsLoadedAction"));

        var check = app.await(ApplicationUpdateCheckAction.class, () -> javaConnector.invoke("{\"type\":\"ApplicationUpdateCheckAction\"}"));
        // An action that came from the page reaches the store marked as incoming.
        assertTrue(check.incoming);
        TestApplication.until(() -> typesSentToPage().contains("ApplicationUpdateCheckSuccessAction"));
        // The page receives the answer to its request, but its own request is not echoed back to
        // it.
        assertFalse(typesSentToPage().contains("ApplicationUpdateCheckAction"));
    }

    @Test
    void theTrayIconShowsTheHiddenWindowAndQuitShutsDownWithZero() throws Exception {
        assumeTrue(SystemTray.isSupported(), "no system tray; CI runs trayer under xvfb-run");
        open();
        var tray = new AtomicReference<SystemTray>();
        onEdt(() -> {
            try {
                // The tray is built on the event thread, and checked exceptions are wrapped
                // because Runnable cannot throw them.
                tray.set(app.get(SystemTrayManager.class).build());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        TrayIcon icon = tray.get().getTrayIcons()[0];
        MenuItem quit = icon.getPopupMenu().getItem(0);
        assertEquals("Quit", quit.getLabel());

        // Closing the window only hides it; the application keeps running.
        onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        TestApplication.until(() -> !frame.isVisible());
        // Calls the icon's first mouse listener directly with a single left click, which brings
        // the hidden window back.
        icon.getMouseListeners()[0].mouseClicked(new MouseEvent(frame, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        TestApplication.until(frame::isVisible);

        quit.getActionListeners()[0].actionPerformed(new ActionEvent(quit, ActionEvent.ACTION_PERFORMED, quit.getLabel()));
        assertEquals(0, exits.exitCode);
        // Both checks come right after the listener returns, so quitting finishes the shutdown and
        // removes the tray icon before it returns.
        assertEquals(0, tray.get().getTrayIcons().length);
    }
}
