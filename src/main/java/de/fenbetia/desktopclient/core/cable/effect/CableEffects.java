/*
 * Turns each cable approval request into exactly one outcome action, and clears the stored port
 * lists on a reset request. Both effects read the store through selectors and join each incoming
 * action with the newest cable state or client configuration, so a request is judged against the
 * values current when it arrives. The outcome actions are handled elsewhere, for instance by the
 * approval effects that resolve the blocked caller.
 */
package de.fenbetia.desktopclient.core.cable.effect;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateAction;
import de.fenbetia.desktopclient.core.cable.CableSelectors;
import de.fenbetia.desktopclient.core.cable.CableState;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveAction;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveFromUserAction;
import de.fenbetia.desktopclient.core.cable.effect.approve.CableApproveSuccessAction;
import de.fenbetia.desktopclient.core.cable.effect.connect.CableMultipleConnectedAction;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectAction;
import de.fenbetia.desktopclient.core.cable.effect.reset.CableResetListAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.BiFunction;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

@Component
public class CableEffects extends EffectCreator {

    public CableEffects(final Store store) {
        super(store);
    }

    /**
     * Runs after construction, once the store is injected, so both effects are registered on a
     * ready store.
     */
    @PostConstruct
    @Override
    public void setup() {

        createEffect("handle connection request", () -> {
            final Observable<CableState> cableState$ = store.select(CableSelectors.selectState);
            final Observable<ClientConfiguration> clientConfiguration$ = store.select(
                    ClientConfigurationSelectors.selectConfig);

            // withLatestFrom drops approval requests that arrive before both the cable state and
            // the configuration have emitted once; each later request is paired with their newest
            // values.
            return actions$
                    .ofType(CableApproveAction.class)
                    .withLatestFrom(cableState$, clientConfiguration$, Triple::of)
                    .map(data -> {
                        final CableApproveAction action = data.getLeft();
                        final CableState cableState = data.getMiddle();
                        final ClientConfiguration clientConfiguration = data.getRight();

                        final String systemPath = action.getSystemPath();
                        // Decision order matters: an already connected cable outranks every list.
                        // Example: with one cable connected, a request for a path in the IEM port
                        // list yields CableMultipleConnectedAction, and any other path yields a
                        // plain rejection.
                        if (!cableState.getConnectedCables().isEmpty()) {
                            // cable not allowed if IEM device
                            if (clientConfiguration.getIemCablePorts().contains(systemPath)) {
                                return new CableMultipleConnectedAction(action.getCablePortDefinition(), systemPath)
                                        .followingOn(
                                                action);
                            } else {
                                // reject
                                return new CableRejectAction(action.getCablePortDefinition(), action.getSystemPath())
                                        .followingOn(
                                                action);
                            }
                        } else if (clientConfiguration.getBlacklistedPorts().contains(systemPath)
                                || cableState.getTemporarilyRejectedCableConnections().contains(systemPath)) {
                            // No cable is connected at this point; a path on the blacklist or
                            // among the temporarily rejected connections is refused before the IEM
                            // list is checked, so blacklisting overrides a known IEM port.
                            return new CableRejectAction(action.getCablePortDefinition(), action.getSystemPath())
                                    .followingOn(action);
                        } else if (clientConfiguration.getIemCablePorts().contains(systemPath)) {
                            // Known IEM ports are approved without asking, whatever the port
                            // definition's approval flag says.
                            return new CableApproveSuccessAction(action.getCablePortDefinition(),
                                    action.getSystemPath()).followingOn(action);
                        } else {
                            // For a path on neither list, the matched port definition decides
                            // whether the user is asked or the connection passes directly.
                            if (action.getCablePortDefinition().isUserApprovalMandatory()) {
                                return new CableApproveFromUserAction(action.getCablePortDefinition(),
                                        action.getSystemPath()).followingOn(action);
                            } else {
                                return new CableApproveSuccessAction(action.getCablePortDefinition(),
                                        action.getSystemPath()).followingOn(action);
                            }

                        }
                    });
        });

        createEffect("Reset cable list", () -> {

            final Observable<ClientConfiguration> config$ = store.select(ClientConfigurationSelectors.selectConfig);

            // The explicit BiFunction type below fixes the pair's type arguments for the map step.
            return actions$
                    .ofType(CableResetListAction.class)
                    .withLatestFrom(
                            config$,
                            (BiFunction<CableResetListAction, ClientConfiguration, Pair<CableResetListAction, ClientConfiguration>>) Pair::of
                    )
                    .map(dataPair -> {
                        final ClientConfiguration config = dataPair.getRight();
                        // Emptying both the blacklist and the IEM port list means every later
                        // request falls through to the per-definition check until ports are added
                        // again.
                        final ClientConfiguration updated = config.with(c -> c
                                .blacklistedPorts(ImmutableSet.of())
                                .iemCablePorts(ImmutableSet.of()));
                        // The change reaches the store only through this dispatched update action.
                        return new ClientConfigurationUpdateAction(updated).followingOn(dataPair.getLeft());
                    });
        });

    }
}
