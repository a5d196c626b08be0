package de.fenbetia.desktopclient.core.device;

import de.fenbetia.dc.bp.simulator.SimulatedAbpmDevice;
import de.fenbetia.dc.bp.simulator.SimulatedSerialPort;
import de.fenbetia.dc.commons.internal.PlatformSupport;
import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.cable.effect.CableTemporaryApproveEffects;
import de.fenbetia.desktopclient.core.device.effect.connect.DeviceConnectedAction;
import de.fenbetia.desktopclient.ui.application.effect.startup.UiInitializedAction;
import de.fenbetia.rx.models.Action;

import io.reactivex.rxjava3.subjects.ReplaySubject;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The program started with the simulated ABPM recorder selected (-Ddevice.simulator=true) and with
 * device communication running, as after the window has opened. The recorder is one per JVM, so it
 * is put back to its state out of the box before the start and after the close.
 */
public final class SimulatedAbpm implements AutoCloseable {

    /** The USB description of the simulated cable that needs no approval by the user. */
    private static final String APPROVED_DESCRIPTION = "IEM DEVICE 04041346102375";

    public final SimulatedAbpmDevice device = SimulatedSerialPort.get().getDevice();
    /** Every action of the store since the start. */
    public final ReplaySubject<Action> actions = ReplaySubject.create();
    public final TestApplication app;
    private final String property;

    public SimulatedAbpm(Path home, String portDescription) throws Exception {
        property = System.setProperty(PlatformSupport.SIMULATOR_PROPERTY, "true");
        outOfTheBox();
        SimulatedSerialPort.get().setPortDescription(portDescription);
        app = TestApplication.startConfigured(home);
        app.store.subscribe(actions);
        app.store.dispatch(new UiInitializedAction());
    }

    public SimulatedAbpm(Path home) throws Exception {
        this(home, APPROVED_DESCRIPTION);
    }

    /** The first action of the type since the start that matches. */
    public <A extends Action> A seen(Class<A> type, Predicate<A> match) {
        return actions.ofType(type).filter(match::test).firstElement()
                .timeout(TestApplication.TIMEOUT.toMillis(), TimeUnit.MILLISECONDS).blockingGet();
    }

    /** The simulated recorder as the program announced it. */
    public Device connected() {
        return seen(DeviceConnectedAction.class, a -> a.device.getDeviceType().getDeviceClass() == DeviceClass.MOB).device;
    }

    private void outOfTheBox() {
        device.setPlugged(true);
        device.setDropReplies(0);
        device.setCorruptReplies(0);
        device.setBaudRate(9600);
        device.setPatientKey("");
        device.getMeasurements().clear();
        device.getReceived().clear();
    }

    @Override
    public void close() {
        var approvals = app.get(CableTemporaryApproveEffects.class);
        app.close();
        // the approval questions of the closed program
        approvals.clearPendingApprovals();
        SimulatedSerialPort.get().setPortDescription(APPROVED_DESCRIPTION);
        outOfTheBox();
        if (property == null) {
            System.clearProperty(PlatformSupport.SIMULATOR_PROPERTY);
        } else {
            System.setProperty(PlatformSupport.SIMULATOR_PROPERTY, property);
        }
    }
}
