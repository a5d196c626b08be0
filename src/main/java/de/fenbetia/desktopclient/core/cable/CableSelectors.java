/*
 * Static selectors over CableState for the whole state, the connected cables and the temporarily
 * rejected connections; the private constructor keeps the class purely static.
 */
package de.fenbetia.desktopclient.core.cable;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

public final class CableSelectors {

    private CableSelectors() {
        // utility class, not meant to be instantiated
    }

    /**
     * Identity selector that returns the CableState itself.
     */
    public static final TypedSelector<CableState, CableState> selectState = Selectors.createSelector(CableState.class, s -> s);

    public static final TypedSelector<CableState, ImmutableSet<String>> selectConnectedCables = Selectors.createSelector(
            CableState.class,
            CableState::getConnectedCables
    );

    public static final TypedSelector<CableState, ImmutableSet<String>> selectTemporarilyRejectedCableConnections = Selectors.createSelector(
            CableState.class,
            CableState::getTemporarilyRejectedCableConnections
    );
}
