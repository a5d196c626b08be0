/*
 * Loads the installation configuration when the application reports startup and publishes it as a
 * loaded action, or raises a blocking notification when loading fails. The effect in setup calls
 * the service synchronously, logs the installation ID at INFO and wraps the resulting action in a
 * one-element Observable. Any exception from loading or logging is caught, logged as an error and
 * turned into a NotificationDialogAction with BLOCK severity. In that case no loaded action is
 * emitted. WorkspaceSettingsEffects loads workspace settings only after the loaded action, so that
 * effect never loads them when this step fails.
 */
package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.configuration.InstallationConfigurationService;
import de.fenbetia.desktopclient.configuration.actions.InstallationConfigurationLoadedAction;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.model.configuration.InstallationConfiguration;
import de.fenbetia.desktopclient.ui.application.effect.startup.ApplicationStartupAction;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Effektkomponente für die Installationskonfiguration.
 * <p>
 * Diese Klasse reagiert auf lebenszyklusbezogene Aktionen und lädt die
 * Installationskonfiguration beim Anwendungsstart.
 */
@Component
public class InstallationConfigurationEffects extends EffectCreator {

  // ========================================================================
  // Constants
  // ========================================================================
  private static final Logger LOGGER = LoggerFactory.getLogger(InstallationConfigurationEffects.class);

  // ========================================================================
  // Properties
  // ========================================================================
  private final InstallationConfigurationService installationConfigurationService;

  // ========================================================================
  // Constructor
  // ========================================================================
  /**
   * Erstellt eine neue Instanz von InstallationConfigurationEffects.
   *
   * @param store Der globale Application-State-Store
   * @param installationConfigurationService Service für das Laden der Installationskonfiguration
   */
  public InstallationConfigurationEffects(
      Store store,
      InstallationConfigurationService installationConfigurationService) {
    super(store);
    this.installationConfigurationService = installationConfigurationService;
  }

  // ==========================================================================
  // Extended Lifecycle-Methods
  // ==========================================================================
  /**
   * Richtet die Effektlogik ein.
   * <p>
   * Registriert Effekte zum Laden der Installationskonfiguration beim Anwendungsstart.
   */
  @Override
  @PostConstruct
  public void setup() {
    this.createEffect("Load Installation Configuration", () -> this.actions$
        .ofType(ApplicationStartupAction.class)
        .flatMap(action -> {
          try {
            InstallationConfiguration config = this.installationConfigurationService.load();
            // Logging sits inside the try, so a failure while logging, for example when load
            // returns null and getInstallationId is called on it, also ends in the
            // damaged-installation notification instead of the loaded action.
            logInstallationConfiguration(config);
            return Observable.just(
                new InstallationConfigurationLoadedAction(config).followingOn(action));
          } catch (Exception e) {
            LOGGER.error("The installation is damaged: Could not load installation configuration.", e);
            // Unlike the success branch, the notification action is not chained with followingOn;
            // only its message passes through I18n.$, while the title is the literal string.
            return Observable.just(new NotificationDialogAction(Notification.builder()
                .title("The installation is damaged")
                .message(I18n.$(
                    "Could not load installation configuration. Please contact technical support."
                ))
                .severity(NotificationSeverity.BLOCK)
                .build()));
          }
        }));
  }

  /**
   * Loggt die geladenen Installationskonfigurationswerte strukturiert auf INFO-Level.
   *
   * @param config Die geladene Installationskonfiguration
   */
  private void logInstallationConfiguration(InstallationConfiguration config) {
    // The whitespace-only first line of the text block becomes a leading line break, so the values
    // start on a new line below the log prefix; SLF4J fills the single {} with the installation
    // ID.
    String template = """
        
        === InstallationConfiguration Values ===
        | Installation ID: {}""";
    LOGGER.info(template, config.getInstallationId());
  }
}
