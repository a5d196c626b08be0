/*
 * Resets devices and reacts to the outcome. Two independent effects consume each
 * DeviceHolterRecordingTooShortAction, so each one yields both a DeviceResetAction and a warning
 * dialog. The reset runs through DeviceManager. Success leads to a DeviceReadSettingsAction, which
 * sends the device back through DeviceReadSettingsEffects, and failure becomes an error dialog.
 * The chain runs: too short, reset, reset success, read settings.
 */
package de.fenbetia.desktopclient.core.device.effect.reset;

import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceHolterRecordingTooShortAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsAction;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceResetEffects extends EffectCreator {

    /**
     * Public constant naming the warning effect below.
     */
    public static final String NOTIFY_SHORT_HOLTER_RECORDING = "Notify user about short Holter recording";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final DeviceManager deviceManager;

    public DeviceResetEffects(final Store store, final DeviceManager deviceManager) {
        super(store);

        this.deviceManager = deviceManager;
    }

    @Override
    @PostConstruct
    public void setup() {
        this.createEffect(
                "Reset ECG Device on recording too short",
                () -> {
                    return this.actions$.ofType(DeviceHolterRecordingTooShortAction.class)
                            .map(action -> {
                                // Only the device is passed on, so the reset request's job stays
                                // null, as it also is on the too-short action raised by the
                                // read-settings effect.
                                final var nextAction = new DeviceResetAction(action.device).followingOn(action);
                                return nextAction;
                            });
                });

        this.createEffect(
                NOTIFY_SHORT_HOLTER_RECORDING,
                () -> {
                    return this.actions$.ofType(DeviceHolterRecordingTooShortAction.class)
                            .map(action -> {
                                // {0} takes the reported minutes and {1} the literal 20, so a
                                // 12-minute recording reads "only 12 minutes long" and "shorter
                                // than 20 minutes".
                                final String message = I18n.$("The Holter recording was only {0} minutes long. Recordings shorter than {1} minutes cannot be evaluated and have been deleted. Please repeat the measurement.",
                                        action.recordTimeInMinutes,
                                        20);
                                final Notification notification = Notification.builder()
                                        .title(I18n.$("Recording Too Short"))
                                        .message(message)
                                        .severity(NotificationSeverity.WARN)

                                        .build();

                                return new NotificationDialogAction(notification).followingOn(action);
                            });
                });


        this.createEffect("Reset Device", () -> {
            return this.actions$
                    .ofType(DeviceResetAction.class)
                    .flatMap(action -> {
                        // Single.just builds the success action eagerly while the chain is
                        // assembled, but it is emitted only after resetDevice completes. An error
                        // in the chain becomes a DeviceResetFailureAction with the exception's
                        // message, which may be null, so a failed reset does not end this effect's
                        // stream.
                        Single<Action> s = this.deviceManager.resetDevice(action.device)
                                .andThen(
                                        Single.just(new DeviceResetSuccessAction(action.device, action.job).followingOn(action)))
                                .onErrorReturn(e ->
                                        new DeviceResetFailureAction(e.getMessage()).followingOn(action));
                        return s.toObservable();
                    });
        });

        // Every successful reset is followed by a new settings read of the same device, which
        // re-enters the read-settings effect.
        this.createEffect("Read Settings after Device Reset", () -> {
            return this.actions$
                    .ofType(DeviceResetSuccessAction.class)
                    .map(action -> new DeviceReadSettingsAction(action.device).followingOn(action));
        });

        // The failure's errorMessage is not shown; every failed reset produces the same dialog.
        this.createEffect("Reset device failed", () -> {
            return this.actions$
                    .ofType(DeviceResetFailureAction.class)
                    .map(action ->
                            new NotificationDialogAction(
                                    Notification.builder()
                                            .message(I18n.$("Failed to reset the device after successful read-out. Please connect the device again to try again. If the problem persists please contact IEM technical support for assistance."))
                                            .severity(NotificationSeverity.ERROR)
                                            .build()));
        });
    }
}
