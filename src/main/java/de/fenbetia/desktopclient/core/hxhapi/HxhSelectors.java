/*
 * Exposes single fields of HxhState to callers through static selectors. Each is built by
 * Selectors.createSelector from HxhState.class and a Lombok getter, or the identity function for
 * the whole state. Credentials, firmware metadata and the connection error may yield null until a
 * reducer sets them. The two flag selectors box primitive booleans, so they never yield null. No
 * selector is offered for connectionErrorDetails or lastCredentialsFileChecked.
 */
package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadata;
import de.fenbetia.desktopclient.core.hxhapi.settings.HxhSettings;
import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

/**
 * Selectors for HxhState.
 */
public final class HxhSelectors {

    /**
     * The private constructor blocks instantiation, since the class only holds static selector
     * constants.
     */
    private HxhSelectors() {}

    /**
     * Select the entire HxhState.
     */
    public static final TypedSelector<HxhState, HxhState> selectState =
            Selectors.createSelector(HxhState.class, state -> state);

    /**
     * Select the settings.
     */
    public static final TypedSelector<HxhState, HxhSettings> selectSettings =
            Selectors.createSelector(HxhState.class, HxhState::getSettings);

    /**
     * Select the credentials.
     */
    public static final TypedSelector<HxhState, HxhCredentials> selectCredentials =
            Selectors.createSelector(HxhState.class, HxhState::getCredentials);

    /**
     * Select the connection status.
     */
    public static final TypedSelector<HxhState, HxhConnectionStatus> selectConnectionStatus =
            Selectors.createSelector(HxhState.class, HxhState::getConnectionStatus);

    /**
     * Select the valid flag.
     */
    public static final TypedSelector<HxhState, Boolean> selectValid =
            Selectors.createSelector(HxhState.class, HxhState::isValid);

    /**
     * Select the firmware metadata.
     */
    public static final TypedSelector<HxhState, FirmwareMetadata> selectFirmwareMetadata =
            Selectors.createSelector(HxhState.class, HxhState::getFirmwareMetadata);

    /**
     * Select the firmware download in progress flag.
     */
    public static final TypedSelector<HxhState, Boolean> selectFirmwareDownloadInProgress =
            Selectors.createSelector(HxhState.class, HxhState::isFirmwareDownloadInProgress);

    /**
     * Select the connection error message.
     */
    public static final TypedSelector<HxhState, String> selectConnectionError =
            Selectors.createSelector(HxhState.class, HxhState::getConnectionError);
}
