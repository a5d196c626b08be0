/*
 * Handles the user's choice when an update is forced. Choosing to close shuts the application
 * down, while choosing to install runs check, download and install in sequence on UpdateService.
 * Both effects are registered once in setup and make their calls inline inside flatMap. Any failed
 * step yields a single failure action, and success yields nothing.
 */
package de.fenbetia.desktopclient.core.update.effect.forced;

import de.fenbetia.desktopclient.core.update.UpdateService;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ForcedUpdateEffects extends EffectCreator {

  private final static Logger LOGGER = LoggerFactory.getLogger(ForcedUpdateEffects.class);

  public static final String CLOSE_FLOW = "Close FLOW on forced update cancel";
  public static final String INITIATE_UPDATE = "Initiate forced update: check, download and install";
  private final UpdateService updateService;
  private final ShutDownManager shutDownManager;

  public ForcedUpdateEffects(final Store store, final UpdateService updateService,
      final ShutDownManager shutDownManager) {

    super(store);
    this.updateService = updateService;
    this.shutDownManager = shutDownManager;
  }

  @PostConstruct
  @Override
  public void setup() {

    createEffect(CLOSE_FLOW, () ->
        actions$.ofType(ApplicationForcedUpdateCloseAction.class).flatMap(action -> {
          LOGGER.info("User chose to close FLOW instead of updating.");
          // Emits nothing; the shutdown itself is the whole effect.
          shutDownManager.shutdownApplication();
          return Observable.empty();
        }));

    createEffect(INITIATE_UPDATE, () ->
        actions$.ofType(ApplicationForcedUpdateInstallAction.class).flatMap(action -> {
          LOGGER.info("User chose to update FLOW.");
          // The steps run strictly in order and stop at the first failure, so executeUpdate is
          // reached only after checkForUpdate returned normally and download returned true.
          try {
            updateService.checkForUpdate();
            if (!updateService.download()) {
              LOGGER.error("Forced update download failed.");
              return Observable.just(new ApplicationForcedUpdateFailedAction().followingOn(action));
            }
            if (!updateService.executeUpdate()) {
              LOGGER.error("Forced update installation failed.");
              return Observable.just(new ApplicationForcedUpdateFailedAction().followingOn(action));
            }
          } catch (final Exception e) {
            LOGGER.error("Forced update failed.", e);
            return Observable.just(new ApplicationForcedUpdateFailedAction().followingOn(action));
          }
          return Observable.empty();
        }));

  }

}
