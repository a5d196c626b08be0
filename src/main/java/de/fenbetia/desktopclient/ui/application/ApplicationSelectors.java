/*
 * Static selectors over the application state slice: one returns the whole ApplicationState, the
 * other only the browser-crashed flag set by ApplicationFeature.
 */
package de.fenbetia.desktopclient.ui.application;

import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

@SuppressWarnings("unused")
public final class ApplicationSelectors {
    private ApplicationSelectors() {}

    public static final TypedSelector<ApplicationState, ApplicationState> selectState =
            Selectors.createSelector(ApplicationState.class, s -> s);

    public static final TypedSelector<ApplicationState, Boolean> selectBrowserCrashed =
            Selectors.createSelector(ApplicationState.class, ApplicationState::isBrowserCrashed);
}
