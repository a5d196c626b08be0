/*
 * Puts the application icon into the desktop system tray with a translated Quit menu, and turns
 * clicks on that icon into showing the main window, depending on the operating system. build
 * creates and adds the tray icon once, records that in trayIconInitialized, and on later calls
 * only swaps in a freshly built popup menu. Choosing Quit removes the icon and then hands over to
 * the shutdown manager. The trayIcon field is shared by build, the click handler and removeIcon.
 */
package de.fenbetia.desktopclient.ui.systemtray;

import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.util.OSDetector;
import de.fenbetia.desktopclient.ui.application.ApplicationController;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SystemTrayManager {
    /**
     * Icon used for the system tray.
     */
    public static final String SYSTRAY_ICON_PNG = "/images/application-icon_16.png";
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemTrayManager.class);
    /**
     * Shutdown manager for exit handling.
     */
    private final ShutDownManager shutDownManager;
    /**
     * Detects the operating system on which the application is running.
     * This is required for displaying the correct trayIconOnMouseClicked.
     * In Linux both clicks should show the main window.
     * In MacOS only the right click triggers the main window. Left click shows the menu.
     * In Windows only the left click triggers the main window.
     */
    private final OSDetector osDetector;
    /**
     * Support for creating correct image.
     */
    private final ImageSupport imageSupport;
    /**
     * Tray icon that holds the image and triggers specific events.
     */
    private TrayIcon trayIcon;
    /**
     * Controller to trigger showing the main window.
     */
    private final ApplicationController applicationController;
    /**
     * Flag to store state of tray icon initialization.
     */
    private boolean trayIconInitialized = false;

    @Inject
    public SystemTrayManager(
            final ShutDownManager shutDownManager,
            final ImageSupport imageSupport,
            final OSDetector osDetector,
            final ApplicationController applicationController) {
        this.shutDownManager = shutDownManager;
        this.imageSupport = imageSupport;
        this.osDetector = osDetector;
        this.applicationController = applicationController;
    }

    /**
     * Builds the system tray menu and icon.
     * The menu is rebuilt on each call; the icon is created only once.
     *
     * @return the system tray instance
     * @throws AWTException in case there is a problem with the system tray
     */
    public synchronized SystemTray build() throws AWTException {
        // A new menu is made on every call, and the Quit label is looked up through I18n.$ each
        // time, so a rebuild takes the text that is current at that moment.
        final PopupMenu popup = new PopupMenu();
        final MenuItem quitItem;

        LOGGER.info("Building system tray for local: {}", I18n.getCurrentLocale());
        quitItem = new MenuItem(I18n.$("Quit"));
        quitItem.addActionListener(this::exitOnClicked);
        popup.add(quitItem);

        final SystemTray tray = systemTray();

        // SystemTray.add throws if the same icon is added twice, and repeating this branch would
        // also stack another mouse listener; the flag together with the synchronized method keeps
        // both to a single time.
        if (!trayIconInitialized) {
            trayIcon = trayIcon();
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    trayIconOnMouseClicked(e);
                }
            });
            trayIcon.setPopupMenu(popup);
            tray.add(trayIcon);
            trayIconInitialized = true;
        } else {
            // Later calls keep the existing icon and its listener and replace only the menu.
            trayIcon.setPopupMenu(popup);
        }

        return tray;
    }

    /**
     * Builds a new tray icon and sets its image.
     *
     * @return a tray icon
     */
    public TrayIcon trayIcon() {
        return new TrayIcon(imageSupport.createImage(SYSTRAY_ICON_PNG, I18n.$("Tray Icon")));
    }

    /**
     * Builds the system tray.
     *
     * @return the system tray instance
     * @throws AWTException in case there is a problem with the system tray
     */
    @SuppressWarnings("WeakerAccess")
    public SystemTray systemTray() throws AWTException {
        // SystemTray.getSystemTray throws UnsupportedOperationException on platforms without a
        // tray, which build passes on to its caller.
        return SystemTray.getSystemTray();
    }

    /**
     * Shows the main window if tray icon was clicked.
     * At MacOS only the right click opens the main window as the left click shows the menu.
     *
     * @param e trigger event
     */
    @SuppressWarnings("WeakerAccess")
    protected void trayIconOnMouseClicked(final MouseEvent e) {
        //BUTTON1 = left
        //BUTTON2 = middle
        //BUTTON3 = right
        switch (osDetector.get()) {
            case WINDOWS:
                // On Windows only a left click shows the window, so a right click (BUTTON3) does
                // nothing here.
                if (MouseEvent.BUTTON1 == e.getButton()) {
                    applicationController.showMainWindow();
                }
                break;
            case MACOS:
                // On macOS it is the reverse: a left click (BUTTON1) takes no action here and only
                // BUTTON3 shows the window.
                if (MouseEvent.BUTTON3 == e.getButton()) {
                    applicationController.showMainWindow();
                }
                break;
            default:
                // Any other system, such as Linux, shows the window for every button.
                applicationController.showMainWindow();
                break;
        }
    }

    /**
     * Handles the exit action during shutdown procedure.
     * Removes the tray icon and starts the application shutdown.
     *
     * @param e trigger event
     */
    @SuppressWarnings("WeakerAccess")
    protected void exitOnClicked(final ActionEvent e) {
        LOGGER.info("Closing application 'Desktop-Client'");
        // The icon is removed before shutdown starts, so the tray entry is gone before the
        // application is closed.
        removeIcon();
        shutDownManager.shutdownApplication();
    }

    /**
     * Removes the tray icon.
     */
    @SuppressWarnings({"WeakerAccess"})
    protected void removeIcon() {
        // The check avoids the exception getSystemTray throws where no tray exists; if build never
        // ran, trayIcon is null and SystemTray.remove takes no action.
        if (SystemTray.isSupported()) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
    }
}
