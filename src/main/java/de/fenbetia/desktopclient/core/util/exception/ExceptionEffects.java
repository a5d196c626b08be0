/*
 * Turns every EffectExceptionAction on the inherited action stream into a
 * NotificationDialogAction. The dialog shows a fixed error message, translated through I18n.$, at
 * ERROR severity, and followingOn links it to the failing action. setup must run after
 * construction, and the generated DI builder registers it as the post-construct callback.
 */
package de.fenbetia.desktopclient.core.util.exception;

import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.effects.EffectExceptionAction;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;

@Component
public class ExceptionEffects extends EffectCreator {

    public ExceptionEffects(Store store) {
        super(store);
    }

    @PostConstruct
    @Override
    public void setup() {
        // The first argument is the effect's label; the effect emits one dialog action for each
        // exception action, without filtering.
        createEffect("uncaught exception in effect",
                () -> actions$
                        .ofType(EffectExceptionAction.class)
                        .map(action -> new NotificationDialogAction(Notification.builder().message(I18n.$("An unexpected error has occurred. If the problem persists please contact IEM technical support for assistance.")).severity(NotificationSeverity.ERROR).build()).followingOn(action)));
    }
}
