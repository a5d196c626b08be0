/*
 * Runs the simulated recorder behind a cable whose USB description is not approved in advance, so
 * the program asks the page whether to use it. sim.actions records the dispatched actions, which
 * questions() counts, while await and seen wait for particular actions. Because the ports are
 * scanned repeatedly, the tests check that a pending, approved or rejected cable leads to no
 * second question, and that resetting the lists brings the question back.
 */
package de.fenbetia.desktopclient.core.cable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveAction;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveFromUserAction;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveSuccessAction;
import de.fenbetia.desktopclient.core.cable.effect.connect.CableConnectedAction;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectAction;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectPermanentlyAction;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectTemporarilyAction;
import de.fenbetia.desktopclient.core.cable.effect.reset.CableResetListAction;
import de.fenbetia.desktopclient.core.device.SimulatedAbpm;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The simulated recorder on a cable whose USB description needs the user's approval: the web page
 * answers the question that the program asks.
 */
class CableApprovalTest {

    /**
     * The simulator's serial port path, matched against the path each action reports.
     */
    private static final String PATH = "/dev/cu.usbserial-SIM1";

    @TempDir
    Path home;

    /**
     * Counts the approval questions asked so far in this run, taken from the recorded actions.
     */
    private static long questions(SimulatedAbpm sim) {
        return Arrays.stream(sim.actions.getValues()).filter(CableApproveFromUserAction.class::isInstance).count();
    }

    private static ClientConfiguration config(SimulatedAbpm sim) {
        return sim.app.store.getValue(ClientConfigurationState.class).getConfig();
    }

    /** The next scan offers the cable again and it is refused without a question. */
    private static void refusedWithoutAsking(SimulatedAbpm sim) throws Exception {
        // The empty runnable only waits for the next scan's approval request; the rejection must
        // follow on that very request.
        var request = sim.app.await(CableApproveAction.class, () -> { });
        sim.seen(CableRejectAction.class, a -> a.isFollowingOn(request));
    }

    @Test
    void aCableNeedingApprovalIsUsedOnceTheUserApproves() throws Exception {
        try (var sim = new SimulatedAbpm(home, "FT231X USB UART")) {
            var question = sim.seen(CableApproveFromUserAction.class, a -> PATH.equals(a.getSystemPath()));
            // a further scan of the ports meanwhile
            Thread.sleep(2500);
            // While the question is open the cable stays unconnected, and the later scan does not
            // ask a second time.
            assertTrue(sim.app.store.getValue(CableState.class).getConnectedCables().isEmpty());
            assertEquals(1, questions(sim));

            // The page's answer carries back the port definition from the question; the recorder
            // then connects, and the port is remembered in the configuration.
            sim.app.dispatchFromPage(new CableApproveSuccessAction(question.getCablePortDefinition(), PATH));
            sim.seen(CableConnectedAction.class, a -> PATH.equals(a.port));
            assertEquals("SIM000000001", sim.connected().getSerialNumber());
            assertTrue(config(sim).getIemCablePorts().contains(PATH));

            // a reset forgets the approval
            sim.app.await(ClientConfigurationUpdateSuccessAction.class, a -> a.getEntity().getIemCablePorts().isEmpty(),
                    () -> sim.app.dispatchFromPage(new CableResetListAction()));
        }
    }

    @Test
    void rejectedCablesAreRefusedWithoutAskingUntilTheListsAreReset() throws Exception {
        DeviceManager deviceManager;
        try (var sim = new SimulatedAbpm(home, "FT231X USB UART")) {
            deviceManager = sim.app.get(DeviceManager.class);
            var question = sim.seen(CableApproveFromUserAction.class, a -> true);
            // A permanent rejection goes into the configuration's blacklist; the test waits until
            // an update carries the port.
            sim.app.await(ClientConfigurationUpdateSuccessAction.class, a -> a.getEntity().getBlacklistedPorts().contains(PATH),
                    () -> sim.app.dispatchFromPage(new CableRejectPermanentlyAction(question.getCablePortDefinition(), PATH)));
            refusedWithoutAsking(sim);
            assertEquals(1, questions(sim));

            // Resetting the lists empties the blacklist, and the next scan asks again, which the
            // test waits for.
            sim.app.await(CableApproveFromUserAction.class, () -> sim.app.dispatchFromPage(new CableResetListAction()));
            assertTrue(config(sim).getBlacklistedPorts().isEmpty());
            // A temporary rejection is kept in the cable state rather than the configuration and
            // still refuses later scans; the question count reaches two.
            sim.app.dispatchFromPage(new CableRejectTemporarilyAction(question.getCablePortDefinition(), PATH));
            refusedWithoutAsking(sim);
            assertTrue(sim.app.store.getValue(CableState.class).getTemporarilyRejectedCableConnections().contains(PATH));
            assertEquals(2, questions(sim));

            // A second reset clears the temporary list and leads to a third question.
            sim.app.await(CableApproveFromUserAction.class, () -> sim.app.dispatchFromPage(new CableResetListAction()));
            assertTrue(sim.app.store.getValue(CableState.class).getTemporarilyRejectedCableConnections().isEmpty());
        }
        // the last question is still open when the program ends
        assertFalse(deviceManager.isRunning());
    }
}
