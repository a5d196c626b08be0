/*
 * Checks how the serial connection of the adapter returned by DeviceManager.getBPAdapter behaves
 * against a simulated recorder. It covers retries after corrupt replies, reopening and syncing
 * after a dropped reply, and finding a recorder left at 115200 baud. One SimulatedAbpm is started
 * and connected once in start, so every test shares its device, connection and DeviceManager, and
 * close runs only after the last test. heard wraps each scenario in a single connection
 * transaction and returns the opcode sequence the simulated device received, which the tests
 * compare with the expected retry pattern.
 */
package de.fenbetia.dc.bp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.dc.bp.IEMBPV1Adapter;
import de.fenbetia.dc.bp.simulator.SimulatedAbpmDevice;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.desktopclient.core.cable.effect.disconnect.CableDisconnectedAction;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.SimulatedAbpm;
import de.fenbetia.desktopclient.core.device.effect.connect.DeviceConnectedAction;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the serial protocol, on the connection the program made to the simulated recorder.
 */
class SerialProtocolTest {

    /**
     * Opcodes as the simulated device records them in getReceived; the tests count and order these
     * values and never look at the replies.
     */
    private static final int SYNC = 0x05;
    private static final int SET_TIME_AND_DATE = 0x8D;
    private static final int READ_MEASUREMENT_COUNT = 0x66;

    @TempDir
    static Path home;
    private static SimulatedAbpm sim;
    private static Device device;
    private static DeviceManager deviceManager;

    @BeforeAll
    static void start() throws Exception {
        sim = new SimulatedAbpm(home);
        device = sim.connected();
        deviceManager = sim.app.get(DeviceManager.class);
    }

    @AfterAll
    static void stop() {
        sim.close();
    }

    /**
     * Looked up on every call rather than cached, so the last test sees whichever connection is
     * active after the replug.
     */
    private static IEMBPV1Adapter adapter() {
        return deviceManager.getBPAdapter();
    }

    /**
     * Runs the call in one transaction on the recorder's connection, so that no command of the
     * port watch or the program comes between, and returns the opcodes the recorder heard.
     */
    private static List<Integer> heard(Consumer<SimulatedAbpmDevice> setUp, Consumer<IEMMobDeviceConnection> call) {
        var connection = adapter().getActiveConnection();
        return connection.exec(() -> {
            // Cleared inside the transaction so that only what this call sends is counted, not
            // traffic from earlier tests or the port watch.
            sim.device.getReceived().clear();
            setUp.accept(sim.device);
            call.accept(connection);
            // Copied before the transaction ends, so later traffic on the shared device cannot
            // change the returned list.
            return List.copyOf(sim.device.getReceived());
        }, IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    @Test
    void aReplyWithAWrongChecksumIsRefusedAndTheCommandSentAgain() {
        // Two corrupted replies mean the read succeeds on the third try, so READ_MEASUREMENT_COUNT
        // is heard 3 times and the fresh simulator reports a count of 0.
        var heard = heard(device -> device.setCorruptReplies(2),
                connection -> assertEquals(0, connection.getDriver().readSettings(connection).getMeasurementCount()));
        assertEquals(3, Collections.frequency(heard, READ_MEASUREMENT_COUNT));
    }

    @Test
    void afterATimeoutThePortIsReopenedAndSyncedBeforeTheCommandIsSentAgain() {
        var heard = heard(device -> device.setDropReplies(1),
                connection -> assertTrue(connection.getDriver().setTimeAndDate(connection, LocalDateTime.now())));
        // The expected order is the retry path: the first SET_TIME_AND_DATE gets no reply, SYNC
        // follows the reopening, then the command is sent once more.
        assertEquals(List.of(SET_TIME_AND_DATE, SYNC, SET_TIME_AND_DATE), heard);
    }

    @Test
    void aRecorderStillAtTheHighSpeedIsFoundByTogglingTheBaudRate() throws Exception {
        // Waiting for CableDisconnectedAction makes the replug below start from a disconnected
        // state.
        sim.app.await(CableDisconnectedAction.class, () -> sim.device.setPlugged(false));
        sim.device.setBaudRate(115200);
        // Subscribes before replugging and accepts only a MOB-class device, so other
        // DeviceConnectedAction events are ignored.
        var found = sim.app.await(DeviceConnectedAction.class, a -> a.device.getDeviceType().getDeviceClass() == DeviceClass.MOB,
                () -> sim.device.setPlugged(true)).device;
        // A new connection UUID shows the recorder was found again as a new connection rather than
        // the old one being kept.
        assertNotEquals(device.getConnectionUuid(), found.getConnectionUuid());
        assertEquals(DeviceType.INTERFACE_SPEED.BAUD_115200, adapter().getActiveConnection().getSpeed());
    }
}
