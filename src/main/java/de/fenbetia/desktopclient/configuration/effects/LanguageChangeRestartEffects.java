/*
 * Restarts the application whenever a restart request action is dispatched, whatever caused the
 * request. The single effect in setup logs the request, calls the restart service synchronously
 * with a fixed reason string and emits no follow-up action. The effect ID and the reason are
 * package-visible constants, so other code in the same package can refer to the exact values used
 * here.
 */
package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.ui.application.effect.restart.ApplicationRestartRequestAction;
import de.fenbetia.desktopclient.ui.application.effect.restart.ApplicationRestartService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Effects für die Behandlung von Neustart-Anforderungen nach Konfigurationsänderungen.
 *
 * <p>Diese Effects reagieren auf Aktionen, die einen Neustart der Anwendung erfordern,
 * wie z.B. Sprachänderungen in den Benutzereinstellungen.</p>
 */
@Component
public class LanguageChangeRestartEffects extends EffectCreator {

  // ========================================================================
  // Constants
  // ========================================================================
  private static final Logger LOGGER = LoggerFactory.getLogger(LanguageChangeRestartEffects.class);

  /** ID des Effekts zum Handling von Neustart-Anforderungen. */
  static final String HANDLE_RESTART_REQUEST_EFFECT = "Handle ApplicationRestartRequestAction";
  /** Grund, der beim Neustart an den Restart-Service übergeben wird. */
  static final String RESTART_REASON = "ApplicationRestartRequestAction";

  // ========================================================================
  // Properties
  // ========================================================================
  private final ApplicationRestartService restartService;

  // ========================================================================
  // Constructor
  // ========================================================================
  /**
   * Erzeugt eine neue Instanz der LanguageChangeRestartEffects.
   *
   * @param store          Der globale Application-State-Store
   * @param restartService Service für den Neustart der Anwendung
   */
  public LanguageChangeRestartEffects(Store store,
                                      ApplicationRestartService restartService) {
    super(store);
    this.restartService = restartService;
  }

  // ========================================================================
  // Extended Lifecycle-Methoden
  // ========================================================================

  /**
   * Initialisiert die Effekte.
   *
   * <p>Registriert einen Effekt, der auf {@link ApplicationRestartRequestAction}
   * reagiert und einen Neustart der Anwendung auslöst.</p>
   */
  @Override
  @PostConstruct
  public void setup() {
    // Effekt: Behandle Neustart-Anforderung
    this.createEffect(HANDLE_RESTART_REQUEST_EFFECT, () -> this.actions$
        .ofType(ApplicationRestartRequestAction.class)
        .flatMap(action -> {
          // Logged before the restart call, so the entry is written even if performRestart never
          // returns.
          LOGGER.info("Restart requested via {}", action.getClass().getSimpleName());
          // The reason is always the constant and is never derived from the action, so every
          // restart started here reports the same reason; exceptions from performRestart are not
          // caught in this method.
          this.restartService.performRestart(RESTART_REASON);
          // Keine Folgeaktion
          return Observable.empty();
        }));
  }
}
