package de.fenbetia.desktopclient.core.device;

import de.fenbetia.dc.bp.simulator.SimulatedSerialPort;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.device.effect.connect.DeviceConnectedAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsSuccessAction;
import de.fenbetia.desktopclient.ui.application.effect.startup.UiInitializedAction;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbpmDeviceTest {

    @TempDir
    Path home;

    @Test
    void explore() throws Exception {
        System.setProperty("device.simulator", "true");
        try (var app = TestApplication.start(home)) {
            app.store.subscribe(a -> System.out.println("ACTION " + a.getClass().getSimpleName()));
            var connected = app.await(DeviceConnectedAction.class, () -> app.store.dispatch(new UiInitializedAction()));
            System.out.println("CONNECTED " + connected.device);
            var settings = app.await(DeviceReadSettingsSuccessAction.class, () -> {});
            System.out.println("SETTINGS " + settings.examSettings);
        } finally {
            System.clearProperty("device.simulator");
        }
    }
}
