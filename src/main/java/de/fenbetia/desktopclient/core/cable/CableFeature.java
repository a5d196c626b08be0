/*
 * Registers the reducer for the "cable" store slice, starting from an empty CableState. Each
 * handled action derives a new state via toBuilder and replaces one set, leaving the other
 * untouched. Connect and disconnect add or remove the action's port in the connected cables. A
 * temporary reject adds the action's system path to the rejected connections, and a reset empties
 * only the rejected connections.
 */
package de.fenbetia.desktopclient.core.cable;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.desktopclient.core.cable.effect.connect.CableConnectedAction;
import de.fenbetia.desktopclient.core.cable.effect.disconnect.CableDisconnectedAction;
import de.fenbetia.desktopclient.core.cable.effect.reject.CableRejectTemporarilyAction;
import de.fenbetia.desktopclient.core.cable.effect.reset.CableResetListAction;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

/**
 * Registered as an injectable component, so the store receives this feature through dependency
 * injection rather than by direct construction.
 */
@Component
public class CableFeature extends Feature<CableState> {
    public CableFeature() {
        super("cable");

        createReducer(
                CableState.initialState(),
                on(CableRejectTemporarilyAction.class, (state, action) ->
                        state.toBuilder()
                                .temporarilyRejectedCableConnections(
                                        state.getTemporarilyRejectedCableConnections().plus(action.getSystemPath())
                                )
                                .build()
                ),
                on(CableConnectedAction.class, (state, action) ->
                        state.toBuilder()
                                .connectedCables(
                                        state.getConnectedCables().plus(action.port)
                                )
                                .build()
                ),
                on(CableDisconnectedAction.class, (state, action) ->
                        state.toBuilder()
                                .connectedCables(
                                        state.getConnectedCables().minus(action.port)
                                )
                                .build()
                ),
                on(CableResetListAction.class, (state, action) ->
                        state.toBuilder()
                                .temporarilyRejectedCableConnections(
                                        ImmutableSet.of()
                                ).build()
                )
        );
    }
}
