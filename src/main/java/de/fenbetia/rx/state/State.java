/*
 * Abstract base for state classes, with a Lombok super-builder supporting toBuilder and a
 * protected no-argument constructor.
 */
package de.fenbetia.rx.state;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class State implements StateObject {
}
