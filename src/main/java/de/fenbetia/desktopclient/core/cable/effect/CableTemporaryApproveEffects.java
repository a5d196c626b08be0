/*
 * Bridges a blocking connection-approval callback to the action store. approve matches the
 * connecting device's identifier and port path against a fixed set of port definitions.
 * connectionApproval then parks a future under the system path, dispatches an approval request and
 * waits a moment for an outcome; an open question is waited for again on the next call. The
 * effects registered in setup funnel temporary, permanent and multiple-cable rejections into one
 * rejection action, and complete the parked future with false on rejection or true on approval
 * success. The future map is static, so all instances share it.
 */
package de.fenbetia.desktopclient.core.cable.effect;

import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;
import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveAction;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveSuccessAction;
import de.fenbetia.desktopclient.core.cable.effect.connect.CableMultipleConnectedAction;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectAction;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectPermanentlyAction;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectTemporarilyAction;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class CableTemporaryApproveEffects extends EffectCreator implements IConnectionApprovalHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CableTemporaryApproveEffects.class);
    /**
     * Only devices whose identifier equals one of these exact strings are ever sent for approval;
     * the two entries built with userApprovalMandatory(false) skip the user prompt when they reach
     * the per-definition check.
     */
    private static final Set<CablePortDefinition> PORT_DEFINITIONS = Set.of(
            CablePortDefinition.builder().identifier("FT231X USB UART").build(),
            CablePortDefinition.builder().identifier("USB-Serial Controller").build(),
            CablePortDefinition.builder().identifier("USB-Serial Controller D").build(),
            CablePortDefinition.builder().identifier("IEM DEVICE 04041346102375").userApprovalMandatory(false).build(),
            CablePortDefinition.builder().identifier("IEM DEVICE 04041346102269").userApprovalMandatory(false).build());
    /**
     * Port paths are matched by prefix, so any path beginning with one of these strings qualifies,
     * whatever follows.
     */
    public static final Set<String> CABLE_SYSTEM_PORT_PREFIXES = Set.of("/dev/cu.usbserial-",
            // add windows prefixes as well
            "\\\\.\\COM");

    /**
     * Maps a system path to the future of its open question; synchronized so the
     * put in connectionApproval and the lookups in the effects can run on different threads.
     */
    private static final Map<String, CompletableFuture> pendingApprovals = Collections.synchronizedMap(new HashMap<>());

    @Inject
    public CableTemporaryApproveEffects(final Store store) {
        super(store);
    }

    @PostConstruct
    @Override
    public void setup() {
        final String rejectTemporarilyDebug = "WHEN TemporarilyReject THEN RejectConnectionAction";
        // These three mapping effects reduce every rejection variant to CableRejectAction, so the
        // completion effect below has only one action type to watch.
        createEffect(
                rejectTemporarilyDebug,
                () -> actions$.ofType(CableRejectTemporarilyAction.class)
                        .map(a -> new CableRejectAction(a.getCablePortDefinition(), a.getSystemPath())
                                .followingOn(a)));

        final String rejectConnectionDebug = "WHEN PermanentlyReject THEN RejectConnectionAction";
        createEffect(
                rejectConnectionDebug,
                () -> actions$
                        .ofType(CableRejectPermanentlyAction.class)
                        .map(a -> new CableRejectAction(a.getCablePortDefinition(), a.getSystemPath())
                                .followingOn(a)));

        final String multiplePortDebug = "WHEN MultipleCableConnectedAction THEN RejectConnectionAction";
        createEffect(
                multiplePortDebug,
                () -> actions$
                        .ofType(CableMultipleConnectedAction.class)
                        .map(a -> new CableRejectAction(a.getCablePortDefinition(), a.getSystemPath())
                                .followingOn(a)));

        final String pendingApprovalDebug1 = "WHEN RejectConnectionAction THEN resolve pendingApprovals";
        createEffect(
                pendingApprovalDebug1,
                () -> actions$.ofType(CableRejectAction.class)
                        .flatMap(action -> {
                            // A path with no pending entry completes a fresh throwaway future, so
                            // a rejection without a blocked caller has no effect; the completed
                            // entry itself stays in the map.
                            pendingApprovals
                                    .getOrDefault(
                                            action.getSystemPath(),
                                            new CompletableFuture<>())
                                    .complete(false);
                            // Emits no actions; this effect exists only for the completion side
                            // effect.
                            return Observable.empty();
                        }));

        final String pendingApprovalDebug2 = "WHEN AcceptConnectionAction THEN resolve pendingApprovals";
        createEffect(
                pendingApprovalDebug2,
                () -> actions$.ofType(CableApproveSuccessAction.class)
                        .flatMap(action -> {
                            // Same lookup as the rejection case, but completes with true, which
                            // becomes the return value of the waiting or next approve call.
                            pendingApprovals
                                    .getOrDefault(
                                            action.getSystemPath(),
                                            new CompletableFuture<>())
                                    .complete(true);
                            return Observable.empty();
                        }));
    }

    /**
     * Dropping entries does not complete their futures; the next approval of such a path asks
     * again.
     */
    public void clearPendingApprovals() {
        pendingApprovals.clear();
    }

    private boolean matchesSystemPortPath(final String systemPortPath) {
        // Returns true on the first prefix the path starts with; the set's iteration order does
        // not change the result.
        for (final String cableSystemPortPrefix : CABLE_SYSTEM_PORT_PREFIXES) {
            if (systemPortPath.startsWith(cableSystemPortPrefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean approve(final IConnectionApprovalHandler.ConnectionDescriptor desc) {
        // Both the identifier and the path prefix must match; findFirst over a Set has no fixed
        // order, but all identifiers are distinct, so at most one definition fits.
        final Optional<CablePortDefinition> portDefinition = PORT_DEFINITIONS.stream()
                .filter(
                        def -> (desc.getIdentifier().equals(def.getIdentifier()) && matchesSystemPortPath(
                                desc.getSystemPath())))
                .findFirst();

        if (!portDefinition.isPresent()) {
            LOGGER.debug(
                    "Cable Connection has no valid identifier or port: {} - {}",
                    desc.getIdentifier(),
                    desc.getSystemPath());
            // Unknown devices are refused at once, without dispatching anything or touching
            // pendingApprovals.
            return false;
        } else {
            return connectionApproval(desc, portDefinition.get());
        }
    }

    public boolean connectionApproval(
            final IConnectionApprovalHandler.ConnectionDescriptor desc,
            final CablePortDefinition cablePortDefinition) {

        CompletableFuture<Boolean> future = pendingApprovals.get(desc.getSystemPath());
        // A question still open for this path is not asked again.
        if (future == null) {
            future = new CompletableFuture<>();
            // Registered before dispatching, so an outcome produced synchronously during dispatch
            // still finds the future.
            pendingApprovals.put(desc.getSystemPath(), future);

            LOGGER.debug("New Cable Connection pending approval: {} - {}", desc.getIdentifier(), desc.getSystemPath());

            // The connection-request effect decides which outcome follows; if it asks the user,
            // the answer is an approve success or a rejection for the same path.
            store.dispatch(new CableApproveAction(cablePortDefinition, desc.getSystemPath()));
        }

        try {
            // Waits a moment only, so that detection goes on (and can be stopped) while the user
            // has not answered; the port is offered again on the next scan.
            final boolean approved = future.get(1, TimeUnit.SECONDS);
            pendingApprovals.remove(desc.getSystemPath());
            return approved;
        } catch (final TimeoutException e) {
            return false;
        } catch (final InterruptedException e) {
            LOGGER.error("InterruptedException", e);
            // Restores the interrupt flag before rethrowing, so callers further up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (final ExecutionException e) {
            LOGGER.error("ExecutionException", e);
            // The effects here only ever complete the future normally, so this branch is reached
            // only if something else completes it exceptionally.
            throw new RuntimeException(e);
        }
    }
}
