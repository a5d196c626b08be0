/*
 * Registers the "application" state slice and its reducer: a BrowserCrashedAction marks the
 * browser as crashed only when its restartApplication flag is set, and otherwise returns the state
 * unchanged.
 */
package de.fenbetia.desktopclient.ui.application;

import de.fenbetia.desktopclient.ui.browser.BrowserCrashedAction;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

@Component
public class ApplicationFeature extends Feature<ApplicationState> {

    public ApplicationFeature() {
        super("application");

        this.createReducer(
                ApplicationState.initialState(),
                on(BrowserCrashedAction.class, (state, action) -> {
                    if (action.restartApplication) {
                        return state.toBuilder().browserCrashed(true).build();
                    } else {
                        return state;
                    }
                })
        );
    }
}
