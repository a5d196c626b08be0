/*
 * Registers two effects on the action stream that turn desktop requests into follow-up actions.
 * Open-link requests call DesktopUtil.openLink and emit a failure action only when it returns
 * false. Directory requests open a chooser and answer with a success action holding the chosen
 * path, a failure action on cancel, or an error notification when the dialog itself cannot be
 * shown. setup runs after construction, so both effects exist as soon as the bean is ready.
 */
package de.fenbetia.desktopclient.ui.util.effect;

import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.ui.util.effect.choose.directory.ApplicationChooseDirectoryAction;
import de.fenbetia.desktopclient.ui.util.effect.choose.directory.ApplicationChooseDirectoryFailureAction;
import de.fenbetia.desktopclient.ui.util.effect.choose.directory.ApplicationChooseDirectorySuccessAction;
import de.fenbetia.desktopclient.ui.util.effect.open.link.ApplicationOpenLinkAction;
import de.fenbetia.desktopclient.ui.util.effect.open.link.ApplicationOpenLinkFailureAction;
import de.fenbetia.desktopclient.ui.util.effect.open.link.DesktopUtil;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class UtilEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(UtilEffects.class);
    private final DesktopUtil desktopUtil;

    public UtilEffects(final Store store, final DesktopUtil desktopUtil) {
        super(store);
        this.desktopUtil = desktopUtil;
    }

    @PostConstruct
    @Override
    public void setup() {
        createEffect("Open link", () -> actions$.ofType(ApplicationOpenLinkAction.class)
                .flatMap(action -> {
                    if (desktopUtil.openLink(action.link)) {
                        // A successful open emits nothing, so no action follows.
                        return Observable.empty();
                    } else {
                        // The failure action carries the same link, so listeners can tell which
                        // request failed.
                        return Observable.just(new ApplicationOpenLinkFailureAction(action.link));
                    }
                })
        );
        createEffect("Choose directory", () -> actions$.ofType(ApplicationChooseDirectoryAction.class)
                .flatMap(action -> {
                    try {
                        // An empty result means the user cancelled, which the log line below
                        // records as "<Cancelled>".
                        Optional<String> selectedDirectory = desktopUtil.chooseDirectory(action.directory);
                        LOGGER.info("Selected directory: {}", selectedDirectory.orElse("<Cancelled>"));
                        // The raw cast lets the success and failure branches, which build
                        // Observables of different action types, come out of one Optional chain.
                        return (ObservableSource) selectedDirectory
                                .map(s -> Observable.just(new ApplicationChooseDirectorySuccessAction(s).followingOn(action)))
                                .orElseGet(() -> Observable.just(new ApplicationChooseDirectoryFailureAction().followingOn(action)));
                    } catch (DesktopUtil.FileDialogDllException e) {
                        // The exception is caught inside flatMap so it does not reach the stream
                        // as an error, which in RxJava would end this effect for all later
                        // requests.
                        LOGGER.error("Error displaying directory chooser", e);

                        // This path emits only the error notification, with no choose-directory
                        // failure action.
                        return Observable.just(new NotificationAction(Notification.builder().message(I18n.$("Something went wrong displaying the directory chooser.")).severity(NotificationSeverity.ERROR).build()));
                    }
                })
        );
    }
}
