/*
 * Exposes typed selectors that read either the whole settings state or one of its fields, for
 * subscribers that need only the version, release flag or software name.
 */
package de.fenbetia.desktopclient.core.settings;

import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

public final class SettingsSelectors {

    private SettingsSelectors() {}

    /**
     * Identity selector returning the whole state object.
     */
    public static final TypedSelector<SettingsState, SettingsState> selectState = Selectors.createSelector(SettingsState.class, s -> s);
    public static final TypedSelector<SettingsState, String> selectAppVersion = Selectors.createSelector(SettingsState.class, SettingsState::getAppVersion);
    public static final TypedSelector<SettingsState, Boolean> selectOfficialRelease = Selectors.createSelector(SettingsState.class, SettingsState::isOfficialRelease);
    public static final TypedSelector<SettingsState, String> selectSoftwareName = Selectors.createSelector(SettingsState.class, SettingsState::getSoftwareName);

}
