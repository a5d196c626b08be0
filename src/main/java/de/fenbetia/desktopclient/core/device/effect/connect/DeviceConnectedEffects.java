/*
 * Reacts to every DeviceConnectedAction through two independent effects. One calls the application
 * controller to show the main window. The other requests the connected device's settings, and the
 * successful read is what the readiness effects listen for.
 */
package de.fenbetia.desktopclient.core.device.effect.connect;

import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsAction;
import de.fenbetia.desktopclient.ui.application.ApplicationController;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceConnectedEffects extends EffectCreator {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final ApplicationController applicationController;

    public DeviceConnectedEffects(final Store store, final ApplicationController applicationController) {
        super(store);
        this.applicationController = applicationController;
    }

    @PostConstruct
    @Override
    public void setup() {
        createEffect("GIVEN DeviceConnected THEN showMainWindow",
                () -> actions$.ofType(DeviceConnectedAction.class).flatMap(deviceConnectedAction -> {
                    // This runs on every connection, so a second connected device calls
                    // showMainWindow again.
                    applicationController.showMainWindow();
                    // The empty result means this effect dispatches no action.
                    return Observable.empty();
                }));

        // GIVEN a device got connected, then read its settings.
        createEffect("GIVEN DeviceConnected THEN DeviceReadSettingsAction",
                () -> actions$.ofType(DeviceConnectedAction.class)
                        .map(d -> new DeviceReadSettingsAction(d.device).followingOn(d)));
    }
}
