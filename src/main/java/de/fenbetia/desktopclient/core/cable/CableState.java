/*
 * Immutable state of the cable slice holding two string sets, both empty by default, so
 * initialState() yields no connected and no rejected cables. Equality compares only these two
 * fields, not those of State.
 */
package de.fenbetia.desktopclient.core.cable;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.rx.state.State;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = false)
public class CableState extends State {

    public static CableState initialState() {
        return CableState.builder().build();
    }

    @Builder.Default
    private final ImmutableSet<String> connectedCables = ImmutableSet.of();

    @Builder.Default
    private final ImmutableSet<String> temporarilyRejectedCableConnections = ImmutableSet.of();
}
