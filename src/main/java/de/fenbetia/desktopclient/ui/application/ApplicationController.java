/*
 * Builds and owns the one embedded browser and the Swing window that hosts it. initialize runs
 * once: it applies the persisted language, picks the bundled content roots, builds the browser
 * with its request interceptors, loads the start page and then creates the window on the event
 * thread. Every finished frame load puts the Java connector into the page and then retries the
 * JavaScript handshake until it succeeds or the retry limit ends the application. Window size and
 * position come from the workspace settings in the store when they still fit on a screen, and
 * current bounds are handed back only when they differ from the saved ones.
 */
package de.fenbetia.desktopclient.ui.application;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.OpenFileCallback;
import com.teamdev.jxbrowser.browser.callback.OpenFilesCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.DownloadTarget;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.api.AppRequestInterceptor;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.configuration.WorkspaceSettingsState;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.desktopclient.ui.application.effect.connect.ApplicationConnectedAction;
import de.fenbetia.desktopclient.ui.application.effect.connect.ApplicationConnector;
import de.fenbetia.desktopclient.ui.application.effect.connect.JavascriptConsoleBridge;
import de.fenbetia.desktopclient.ui.application.effect.connect.JsObjectConnector;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.desktopclient.ui.browser.BrowserBuilder;
import de.fenbetia.desktopclient.ui.browser.BrowserBuilderFactory;
import de.fenbetia.desktopclient.ui.interceptor.StaticContentInterceptor;
import de.fenbetia.rx.store.Store;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.desktop.AppReopenedListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApplicationController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationController.class);
    /**
     * Generic classpath root of the bundled web content, used when no folder exists for the
     * current locale.
     */
    static final String CONTENT_ROOT = "/app/browser/";
    /**
     * Filled with the locale's language tag, so a locale of de-DE gives /app/browser/de-DE/.
     */
    static final String LOCALIZED_CONTENT_ROOT_TEMPLATE = "/app/browser/%s/";
    /**
     * Optional classpath folder handed to the request interceptor next to the locale root; it may
     * be absent.
     */
    static final String SHARED_CONTENT_ROOT = "/app/browser/_shared/";
    /**
     * Host name given to the request interceptor together with the content roots; the start page
     * is loaded from this host.
     */
    public static final String INTERNAL_DOMAIN = "flow.localhost";
    public static final String START_PAGE = "http://" + INTERNAL_DOMAIN + "/index.html";
    /**
     * Floor for the default window width; the default is 80% of the primary screen but never less
     * than this.
     */
    public static final int MINIMUM_WINDOW_WIDTH = 1280;
    public static final int MINIMUM_WINDOW_HEIGHT = 720;

    /**
     * Maximum number of connection retries.
     */
    private static final int MAX_CONNECTION_RETRY = 15;
    /**
     * Its mere presence, with any value, opens the developer tools, but only when the build is not
     * an official release.
     */
    private static final String DEV_TOOLS_PROPERTY = "devtools";
    /**
     * When this property is the text "true", remote debugging is enabled even in an official
     * release.
     */
    static final String DEV_CDP_ENABLED_PROPERTY = "flow.dev.cdp.enabled";

    private final ApplicationConnector appConnector;
    private final BrowserBuilderFactory browserBuilderFactory;
    private final StaticContentInterceptor staticContentInterceptor;
    private final ApplicationPropertiesProvider applicationPropertiesProvider;
    private final Provider<ShutDownManager> shutDownManagerProvider;
    private final ApiRouter apiRouter;
    private final ClientConfigurationRepository clientConfigurationRepository;
    /**
     * Created once by initialize and used by the resize listener, the file dialog callbacks and
     * getBrowser; null before initialize and after shutdownForTest.
     */
    private Browser browser;
    /**
     * Guards initialize against a second run; it is set only at the very end of a run that
     * completes.
     */
    private boolean initialized = false;
    /**
     * Assigned inside a task posted to the Swing event thread, so it can still be null right after
     * initialize returns; showMainWindow and getWorkspaceSettingsIfWindowDimensionsHaveChanged
     * check for that.
     */
    private JFrame frame;

    /**
     * Supplies the saved WorkspaceSettingsState and receives ApplicationConnectedAction once the
     * page handshake succeeds.
     */
    private final Store store;

    /**
     * Only stores the dependencies; no browser or window is created until initialize is called.
     */
    @Inject
    public ApplicationController(
            ApplicationConnector appConnector,
            StaticContentInterceptor staticContentInterceptor,
            BrowserBuilderFactory browserBuilderFactory,
            ApplicationPropertiesProvider applicationPropertiesProvider,
            Store store,
            Provider<ShutDownManager> shutDownManagerProvider,
            ApiRouter apiRouter,
            ClientConfigurationRepository clientConfigurationRepository) {
        this.appConnector = appConnector;
        this.staticContentInterceptor = staticContentInterceptor;
        this.browserBuilderFactory = browserBuilderFactory;
        this.applicationPropertiesProvider = applicationPropertiesProvider;
        this.store = store;
        this.shutDownManagerProvider = shutDownManagerProvider;
        this.apiRouter = apiRouter;
        this.clientConfigurationRepository = clientConfigurationRepository;
    }

    /**
     * synchronized so that two concurrent callers cannot both pass the initialized check and build
     * two browsers.
     */
    public synchronized void initialize() {
        if (this.initialized) {
            LOGGER.warn("Application window including browser and engine already initialized.");
            return;
        }

        // Must run before the content roots are resolved, because resolveContentRoot reads the
        // locale that this step may switch.
        resolvePersistedLanguage();
        String contentRoot = resolveContentRoot();
        String sharedRoot = resolveSharedContentRoot();

        InterceptUrlRequestCallback interceptor = new AppRequestInterceptor(
                INTERNAL_DOMAIN, contentRoot, sharedRoot, this.apiRouter);
        var applicationProperties = this.applicationPropertiesProvider.get();
        // Remote debugging is decided here because it is a build-time option of the browser and
        // cannot be added after build.
        BrowserBuilder browserBuilder = buildBrowserBuilder(interceptor, shouldEnableRemoteDebugging(applicationProperties));

        this.browser = browserBuilder.build();
        // Every download is accepted without a prompt and handed over as a relative path built
        // from the suggested file name alone.
        this.browser.set(
            StartDownloadCallback.class,
            (params, tell) -> {
                Download download = params.download();
                DownloadTarget downloadTarget = download.target();
                tell.download(Paths.get(downloadTarget.suggestedFileName()));
            }
        );
        // Registered before loadUrl so the very first page load already starts the connector
        // handshake; it fires again for every frame that finishes loading.
        this.browser.navigation().on(FrameLoadFinished.class, this::connectApplicationConnector);
        this.browser.navigation().loadUrl(START_PAGE);

        if (Objects.nonNull(applicationProperties.getProperty(DEV_TOOLS_PROPERTY)) && !applicationProperties.isOfficialRelease()) {
            this.browser.devTools().show();
        }

        // The window is built on the Swing event thread and initialize does not wait for it, so
        // callers must not expect frame to be set when initialize returns.
        SwingUtilities.invokeLater(() -> {
                    LOGGER.debug("Creating application window.");
                    this.frame = new JFrame(I18n.$("FLOW"));
                    this.frame.setUndecorated(false);
                    // Closing is handled by the window listener below, which only hides the
                    // window, so the application keeps running.
                    this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                    this.frame.setIconImages(getIconImages());
                    this.frame.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentResized(final ComponentEvent e) {
                            try {
                                // Keeps the browser's render size in step with the window size on
                                // every resize.
                                browser.resize(frame.getWidth(), frame.getHeight());
                            } catch (Exception ex) {
                                // During engine crashes the browser may no longer be usable.
                                // Log and continue so the UI stays responsive.
                                LOGGER.warn("Browser resize failed (engine may have crashed)", ex);
                            }
                            super.componentResized(e);
                        }
                    });
                    this.frame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            LOGGER.trace("Window minimization requested by close button.");
                            // Hiding is posted as a further event-thread task; a close request on
                            // an already hidden window only logs.
                            if (frame.isVisible()) {
                                LOGGER.trace("Window is visible. Set it to invisible. ");
                                SwingUtilities.invokeLater(() -> {
                                    LOGGER.trace("UI-Thread: set to invisible.");
                                    frame.setVisible(false);
                                    LOGGER.trace("UI-Thread: set to invisible finished.");
                                });
                            } else {
                                LOGGER.trace("Window is already invisible. ");
                            }
                            LOGGER.trace("Window invisible request processed.");
                        }
                    });

                    // The browser view is added before the file dialog callbacks are set and
                    // before sizing, so pack below measures a window that already holds the view.
                    this.frame.add(BrowserView.newInstance(this.browser));

                    // Register native file dialog callbacks so JxBrowser uses OS-native
                    // file pickers instead of its built-in HTML file chooser.
                    registerNativeFileDialogCallbacks();

                    // Needs frame already assigned, since setFrameSizeAndLocation writes the
                    // preferred size and location onto it.
                    setFrameSizeAndLocation();

                    showFrame(true);

                    // pack sizes the window to its preferred size, which setFrameSizeAndLocation
                    // just set to the restored or default dimensions.
                    this.frame.pack();

                    LOGGER.debug("Main application window created.");
                }
        );

        // When the desktop asks to reopen the application, the hidden window is shown, restored
        // from minimized and brought to the front on the event thread.
        Desktop.getDesktop().addAppEventListener(
                (AppReopenedListener) e -> SwingUtilities.invokeLater(() -> {
                    LOGGER.trace("App reopen requested.");
                    showFrame(true);
                    LOGGER.debug("Frame was set to visible.");
                }));
        // Set last, so a call that throws before this point leaves the flag false.
        this.initialized = true;
    }

    /**
     * Any failure while reading the configuration is logged and the current locale is kept; a
     * missing configuration or one without a language also keeps it.
     */
    private void resolvePersistedLanguage() {
        try {
            this.clientConfigurationRepository.initDefaultLocation();
            this.clientConfigurationRepository.readConfig()
                    .map(ClientConfiguration::getLanguage)
                    .ifPresent(language -> {
                        I18n.switchLanguage(language);
                        LOGGER.info("Resolved persisted language for browser content root: {}", language);
                    });
        } catch (Exception e) {
            LOGGER.warn("Could not read persisted language, falling back to {}", I18n.getCurrentLocale(), e);
        }
    }

    /**
     * Returns the resource URL as a string, not the classpath path. Example: with locale de-DE it
     * looks up /app/browser/de-DE/ and, if that folder is not on the classpath, falls back to
     * /app/browser/.
     */
    String resolveContentRoot() {
        String locale = I18n.getCurrentLocale().toLanguageTag();
        String localizedRoot = String.format(LOCALIZED_CONTENT_ROOT_TEMPLATE, locale);
        if (this.getClass().getResource(localizedRoot) != null) {
            LOGGER.info("Using localized content root: {}", localizedRoot);
            return this.getClass().getResource(localizedRoot).toString();
        }
        LOGGER.info("Localized content root not found for {}, falling back to {}", locale, CONTENT_ROOT);
        return this.getClass().getResource(CONTENT_ROOT).toString();
    }

    /**
     * Returns null when the shared folder is not bundled; that null is passed unchanged to the
     * request interceptor.
     */
    String resolveSharedContentRoot() {
        URL sharedRoot = this.getClass().getResource(SHARED_CONTENT_ROOT);
        if (sharedRoot == null) {
            return null;
        }
        LOGGER.info("Using shared content root: {}", SHARED_CONTENT_ROOT);
        return sharedRoot.toString();
    }

    /**
     * Engine id "main" and restart on crash are fixed for every build; one interceptor serves both
     * HTTP and HTTPS, while the static content scheme gets its own interceptor.
     */
    BrowserBuilder buildBrowserBuilder(InterceptUrlRequestCallback interceptor, boolean enableRemoteDebugging) {
        BrowserBuilder browserBuilder = this.browserBuilderFactory.newBuilder()
                .withDefaultOptions()
                .withEngineId("main")
                .restartApplicationOnCrash()
                .addScheme(Scheme.HTTP, interceptor)
                .addScheme(Scheme.HTTPS, interceptor)
                .addScheme(StaticContentInterceptor.SCHEME, this.staticContentInterceptor);
        if (enableRemoteDebugging) {
            browserBuilder = browserBuilder.withRemoteDebugging();
        }
        return browserBuilder;
    }

    /**
     * Always true for builds that are not official releases; an official release needs the
     * property set to "true", because parseBoolean gives false for null or any other text.
     */
    boolean shouldEnableRemoteDebugging(ApplicationProperties properties) {
        return !properties.isOfficialRelease()
                || Boolean.parseBoolean(properties.getProperty(DEV_CDP_ENABLED_PROPERTY));
    }

    /**
     * Null until initialize has built the browser.
     */
    public Browser getBrowser() {
        return browser;
    }

    /**
     * Resets internal state for integration/functional tests. Must only be called from test code.
     */
    public void shutdownForTest() {
        // Only clears the fields so that initialize can run again; the browser and the window
        // themselves are not closed here.
        this.initialized = false;
        this.browser = null;
        this.frame = null;
    }

    /**
     * Each icon size is loaded from /images/ on the classpath, and the whole list goes to the
     * window so the platform can pick the size it needs.
     */
    private List<? extends Image> getIconImages() {
        final var imageNames = List.of("application-icon_16.png",
                "application-icon_32.png",
                "application-icon_48.png",
                "application-icon_64.png",
                "application-icon_128.png",
                "application-icon_256.png",
                "application-icon_1044.png");

        final var iconImages = new ArrayList<Image>();
        for (final var imageName : imageNames) {
            URL iconUrl = ApplicationController.class.getResource("/images/" + imageName);
            iconImages.add(Toolkit.getDefaultToolkit().createImage(iconUrl));
        }

        return iconImages;
    }

    private void connectApplicationConnector(FrameLoadFinished event) {
        Frame frameFromEvent = event.frame();
        // The Java connector is placed on window first, then the JavaScript handshake starts with
        // retry count 0.
        connectJava(frameFromEvent);
        connectJavascript(frameFromEvent, 0);
    }

    private void connectJava(Frame frameFromEvent) {
        // A false result from putProperty is only logged; the JavaScript handshake still runs
        // afterwards.
        JsObject window = (JsObject) frameFromEvent.executeJavaScript("window");
        if (window.putProperty("javaConnector", this.appConnector)) {
            return;
        }
        LOGGER.error("putting java connector failed");
    }

    /**
     * Reads window.jsConnector from the page and hands it, wrapped together with a console bridge
     * for the frame, to the application connector, then dispatches ApplicationConnectedAction. Any
     * exception reschedules the attempt with counter plus one; counters 0 to 14 retry, so there
     * are at most 16 attempts before the fatal dialog.
     */
    void connectJavascript(Frame browserFrame, int retryCounter) {
        try {
            LOGGER.info("Connecting to UI Application...");
            // The property is read through an immediately invoked arrow function, and its result
            // is cast to JsObject.
            JsObject connector = (JsObject) browserFrame.executeJavaScript("(()=>window.jsConnector)()");
            JsObjectConnector jsObjectConnector = new JsObjectConnector(connector);
            JavascriptConsoleBridge console = new JavascriptConsoleBridge(browserFrame);
            this.appConnector.connect(browserFrame, jsObjectConnector, console);
            LOGGER.info("Connected to UI Application.");
            this.store.dispatch(new ApplicationConnectedAction());
        } catch (Exception e) {
            if (retryCounter < MAX_CONNECTION_RETRY) {
                LOGGER.trace("Connecting to UI Application: Retry {}", retryCounter);
                LOGGER.trace("Exception: ", e);
                // No delay is added: the next attempt simply runs after the tasks already queued
                // on the event thread.
                SwingUtilities.invokeLater(() -> connectJavascript(browserFrame, retryCounter + 1));
            } else {
                LOGGER.error("Cannot connect to UI Application: retry count exceeded", e);
                showFatalConnectionErrorAndExit(e);
            }
        }
    }

    /**
     * Shows a modal error naming the exception class and message, then shuts the application down
     * with status 1 once the dialog is closed.
     */
    void showFatalConnectionErrorAndExit(Exception cause) {
        SwingUtilities.invokeLater(() -> {
            String message = I18n.$("A critical error occurred during startup. FLOW must be closed.")
                    + "\n\n"
                    + I18n.$("Reason:") + " " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
            JOptionPane.showMessageDialog(frame, message, I18n.$("Error"), JOptionPane.ERROR_MESSAGE);
            // The provider is resolved only here, so ShutDownManager is looked up at the moment of
            // shutdown and not when the controller is built.
            this.shutDownManagerProvider.get().shutdownApplication(1);
        });
    }

    /**
     * Expects to run on the event thread with frame already set; setState(NORMAL) brings a
     * minimized window back before toFront.
     */
    private void showFrame(boolean visible) {
        this.frame.setVisible(visible);
        this.frame.setState(JFrame.NORMAL);
        this.frame.toFront();
    }

    /**
     * Can be called from any thread, as the work is posted to the event thread; before the window
     * exists it only logs a warning.
     */
    public void showMainWindow() {
        SwingUtilities.invokeLater(() -> {
            LOGGER.trace("Show frame and bring to front.");
            if (this.frame == null) {
                LOGGER.warn("Frame is null");
            } else {
                this.showFrame(true);
            }
            LOGGER.trace("Show frame and bring to front finished.");
        });
    }

    /**
     * Compares the current location and size with the saved ones. Example: a window moved from
     * x=100 to x=120 gives new settings holding all four current values, while an unchanged window
     * gives empty. A null saved value counts as changed, because equals with null is false.
     */
    public Optional<WorkspaceSettings> getWorkspaceSettingsIfWindowDimensionsHaveChanged() {
        if (frame == null) {
            return Optional.empty();
        }

        // Reads the settings from the store at call time, so it compares against whatever was
        // saved last.
        WorkspaceSettings settings = this.store.getValue(WorkspaceSettingsState.class).getSettings();
        Integer x = this.frame.getLocation().x;
        Integer y = this.frame.getLocation().y;
        Integer w = this.frame.getSize().width;
        Integer h = this.frame.getSize().height;

        boolean anyValueChanged = !x.equals(settings.getLastFrameLocationX())
                || !y.equals(settings.getLastFrameLocationY())
                || !w.equals(settings.getLastFrameWidth())
                || !h.equals(settings.getLastFrameHeight());

        if (anyValueChanged) {
            return Optional.of(
                    settings.with(s -> s
                            .lastFrameLocationX(x)
                            .lastFrameLocationY(y)
                            .lastFrameWidth(w)
                            .lastFrameHeight(h)));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Restores the saved bounds only when all four values exist and every corner of the saved
     * rectangle lies on some screen; otherwise it uses the default size and centers the window,
     * since setLocationRelativeTo(null) centers on screen.
     */
    public void setFrameSizeAndLocation() {
        WorkspaceSettings settings = this.store.getValue(WorkspaceSettingsState.class).getSettings();

        Integer savedFrameWidth = settings.getLastFrameWidth();
        Integer savedFrameHeight = settings.getLastFrameHeight();
        Integer savedFrameLocationX = settings.getLastFrameLocationX();
        Integer savedFrameLocationY = settings.getLastFrameLocationY();

        // Null checks come first, so the Point and Dimension are only built from values that are
        // all present.
        if (savedFrameWidth == null || savedFrameHeight == null || savedFrameLocationX == null || savedFrameLocationY == null
                || !checkSavedSizeAndLocationOnScreen(new Point(savedFrameLocationX, savedFrameLocationY), new Dimension(savedFrameWidth, savedFrameHeight))) {
            int width = getDefaultFrameWidth();
            int height = getDefaultFrameHeight();
            frame.setPreferredSize(new Dimension(width, height));
            frame.setSize(frame.getPreferredSize());
            frame.setLocationRelativeTo(null);
        } else {
            // Location is set before the size, and the size is taken from the preferred size so
            // that a later pack keeps it.
            frame.setLocation(new Point(savedFrameLocationX, savedFrameLocationY));
            frame.setPreferredSize(new Dimension(savedFrameWidth, savedFrameHeight));
            frame.setSize(frame.getPreferredSize());
        }
    }

    /**
     * 80% of the default screen's height, truncated, but at least 720: a 1080-pixel screen gives
     * 864, and a 768-pixel screen gives 614, which is raised to 720.
     */
    public int getDefaultFrameHeight() {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int height = (int) (gd.getDefaultConfiguration().getBounds().height * 0.8);
        return Math.max(height, MINIMUM_WINDOW_HEIGHT);
    }

    /**
     * 80% of the default screen's width, truncated, but at least 1280: a 1920-pixel screen gives
     * 1536, and a 1366-pixel screen gives 1092, which is raised to 1280.
     */
    public int getDefaultFrameWidth() {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int width = (int) (gd.getDefaultConfiguration().getBounds().width * 0.8);
        return Math.max(width, MINIMUM_WINDOW_WIDTH);
    }

    /**
     * Each corner may lie on a different screen. Example: location (100,100) with size 1280x720
     * checks (100,100), (1380,820), (100,820) and (1380,100). Rectangle.contains excludes the
     * right and bottom edges, so a saved window exactly as large as a screen and placed at its
     * origin does not pass.
     */
    public boolean checkSavedSizeAndLocationOnScreen(Point savedFrameLocation, Dimension savedFrameSize) {
        return (isLocationInScreenBounds(savedFrameLocation))
                && isLocationInScreenBounds(new Point(savedFrameLocation.x + savedFrameSize.width, savedFrameLocation.y + savedFrameSize.height))
                && isLocationInScreenBounds(new Point(savedFrameLocation.x, savedFrameLocation.y + savedFrameSize.height))
                && isLocationInScreenBounds(new Point(savedFrameLocation.x + savedFrameSize.width, savedFrameLocation.y));
    }

    /**
     * True as soon as the bounds of any screen device contain the point; false when there are no
     * screens or none contains it.
     */
    public boolean isLocationInScreenBounds(Point location) {
        GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] graphicsDevices = graphicsEnvironment.getScreenDevices();

        Rectangle graphicsConfigurationBounds = new Rectangle();

        for (GraphicsDevice graphicsDevice : graphicsDevices) {
            graphicsConfigurationBounds.setRect(graphicsDevice.getDefaultConfiguration().getBounds());
            graphicsConfigurationBounds.setRect(
                    graphicsConfigurationBounds.x,
                    graphicsConfigurationBounds.y,
                    graphicsConfigurationBounds.width,
                    graphicsConfigurationBounds.height);
            // Bounds of the display
            if (graphicsConfigurationBounds.contains(location.x, location.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null before the event-thread task in initialize has run and after shutdownForTest.
     */
    public JFrame getFrame() {
        return this.frame;
    }

    // visible for testing
    void setFrame(JFrame frame) {
        this.frame = frame;
    }

    /**
     * Set from inside the event-thread task in initialize, so both callbacks can use frame as the
     * owner of their dialogs.
     */
    private void registerNativeFileDialogCallbacks() {
        // Single file selection (OpenFileCallback)
        this.browser.set(OpenFileCallback.class, (params, tell) -> {
            // A FileDialog in LOAD mode is modal, so setVisible(true) blocks until the user picks
            // a file or cancels; getFile is null on cancel.
            FileDialog fd = new FileDialog(this.frame, I18n.$("Select file"), FileDialog.LOAD);
            // Set initial directory from suggestion
            String suggestedDir = params.suggestedDirectory();
            // A null or blank suggestion leaves the dialog at its own default directory.
            if (suggestedDir != null && !suggestedDir.isBlank()) {
                fd.setDirectory(suggestedDir);
            }
            applyExtensionFilter(fd, params.acceptableExtensions());
            fd.setVisible(true);
            if (fd.getFile() != null) {
                tell.open(Path.of(fd.getDirectory(), fd.getFile()));
            } else {
                tell.cancel();
            }
        });

        // Multiple file selection (OpenFilesCallback)
        this.browser.set(OpenFilesCallback.class, (params, tell) -> {
            // No suggested directory is applied in multi-select mode, unlike the single-file
            // dialog.
            FileDialog fd = new FileDialog(this.frame, I18n.$("Select files"), FileDialog.LOAD);
            fd.setMultipleMode(true);
            applyExtensionFilter(fd, params.acceptableExtensions());
            fd.setVisible(true);
            // An empty array or null both mean the dialog was cancelled, and the page is told so.
            File[] files = fd.getFiles();
            if (files != null && files.length > 0) {
                Path[] paths = new Path[files.length];
                for (int i = 0; i < files.length; i++) {
                    paths[i] = files[i].toPath();
                }
                tell.open(paths);
            } else {
                tell.cancel();
            }
        });
    }

    /**
     * Null or empty extensions leave the dialog unfiltered. Matching is a case-insensitive suffix
     * test: with ".PDF" the file report.pdf is accepted, and an extension without a dot such as
     * "pdf" also accepts any name ending in those letters.
     */
    private void applyExtensionFilter(FileDialog fd, List<String> extensions) {
        if (extensions == null || extensions.isEmpty()) return;
        fd.setFilenameFilter((dir, name) -> {
            String lowerName = name.toLowerCase();
            return extensions.stream()
                    .anyMatch(ext -> lowerName.endsWith(ext.toLowerCase()));
        });
    }
}
