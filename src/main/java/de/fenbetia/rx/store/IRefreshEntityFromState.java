package de.fenbetia.rx.store;

/// Marker for an `Action` that carries an `EntityAwareAction` whose
/// entity should be refreshed from the Store state by the reducer thread:
/// the dispatcher can only hold a snapshot at the time of dispatch, but the
/// version of the entity the IAction should reduce against is whatever's in
/// state already when the IAction hits the reducer thread.
///
/// Opt-in per IAction class — the Library does **not** refresh `EntityAwareAction<X>` by
/// default. If an IAction wants the canonical entity version,
/// it must declare `IRefreshEntityFromState`; otherwise the snapshot the
/// dispatcher carried is what is used.
public interface IRefreshEntityFromState {
}
