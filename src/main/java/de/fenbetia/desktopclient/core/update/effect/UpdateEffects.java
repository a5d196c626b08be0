/*
 * Turns update-related store actions into calls on UpdateService and into follow-up actions. setup
 * registers five named effects, each filtering actions$ by type. An available update triggers a
 * download, and an install request runs the update but reports only failures. An install failure
 * becomes an error notification, a changelog request shows the changelog, and a manual check
 * reports success or failure. Every service call runs inline inside its operator, so calls are
 * made in the order the matching actions arrive.
 */
package de.fenbetia.desktopclient.core.update.effect;

import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.update.Install4JFacade;
import de.fenbetia.desktopclient.core.update.UpdateService;
import de.fenbetia.desktopclient.core.update.effect.changelog.ApplicationUpdateShowChangelogAction;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateAvailableAction;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateCheckAction;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateCheckFailureAction;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateCheckSuccessAction;
import de.fenbetia.desktopclient.core.update.effect.download.ApplicationUpdateDownloadFailureAction;
import de.fenbetia.desktopclient.core.update.effect.download.ApplicationUpdateDownloadSuccessAction;
import de.fenbetia.desktopclient.core.update.effect.install.ApplicationUpdateInstallAction;
import de.fenbetia.desktopclient.core.update.effect.install.ApplicationUpdateInstallFailureAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class UpdateEffects extends EffectCreator {

  private final static Logger LOGGER = LoggerFactory.getLogger(UpdateEffects.class);

  protected final UpdateService updateService;
  /**
   * Name under which the manual check effect is registered in setup.
   */
  public static final String MANUAL_UPDATE_CHECK = "Manual update check";

  public UpdateEffects(final Store store, final UpdateService updateService) {

    super(store);
    this.updateService = updateService;
  }

  /**
   * Registered as a post-construct hook, so the effects are created once, after the constructor
   * has stored updateService.
   */
  @PostConstruct
  @Override
  public void setup() {


    createEffect("Download update", () ->
        actions$.ofType(ApplicationUpdateAvailableAction.class).map(action -> {
          // map emits exactly one action per available-update action. On success it carries the
          // critical flag, which is read after the download; otherwise it emits a failure.
          if (updateService.download()) {
            return new ApplicationUpdateDownloadSuccessAction(updateService.isCriticalUpdate()).followingOn(action);
          } else {
            return new ApplicationUpdateDownloadFailureAction().followingOn(action);
          }
        }));

    createEffect("Install update", () ->
        actions$.ofType(ApplicationUpdateInstallAction.class).flatMap(action -> {
          // flatMap lets a successful update emit nothing. Only a false result produces an install
          // failure, which the next effect turns into a notification.
          if (!updateService.executeUpdate()) {
            return Observable.just(new ApplicationUpdateInstallFailureAction());
          }
          return Observable.empty();
        }));

    createEffect("Installation failed", () ->
        actions$.ofType(ApplicationUpdateInstallFailureAction.class).map(action -> {
          return new NotificationAction(Notification.builder().message(I18n.$("Installation of Update failed.")).severity(NotificationSeverity.ERROR).build())
              .followingOn(action);
        }));

    createEffect("Show changelog", () ->
        actions$.ofType(ApplicationUpdateShowChangelogAction.class).flatMap(action -> {
          // Side effect only; returning an empty Observable emits no further action.
          updateService.showChangelog();
          return Observable.empty();
        }));

    createEffect(MANUAL_UPDATE_CHECK, () ->
        actions$.ofType(ApplicationUpdateCheckAction.class).map(action -> {
          try {
            // Only UpdateCheckFailedException is turned into a failure action carrying its
            // message; any other exception thrown here is not caught in this lambda.
            updateService.checkForUpdate();
            // isUpdateAvailable is read after checkForUpdate returns, so the success action
            // reports that check's result.
            return new ApplicationUpdateCheckSuccessAction(updateService.isUpdateAvailable()).followingOn(action);
          } catch (final Install4JFacade.UpdateCheckFailedException e) {
            LOGGER.warn("Update check failed.", e);
            return new ApplicationUpdateCheckFailureAction(e.getMessage()).followingOn(action);
          }
        }));
  }

}
