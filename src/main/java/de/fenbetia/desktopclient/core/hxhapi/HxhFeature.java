/*
 * Keeps the HxH connection state current by mapping each incoming action class to a new immutable
 * HxhState. Every handler copies the current state with toBuilder and overrides only the fields it
 * names, so all other fields carry over unchanged. Credential and token actions set the
 * credentials and the valid flag. Connection-test and report-update actions move connectionStatus
 * between CONNECTING, CONNECTED and FAILED and set or clear the two error fields. Firmware actions
 * toggle the download flag and set or clear the firmware metadata, including a delete action that
 * comes from the device firmware package.
 */
package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.desktopclient.core.device.firmware.effect.delete.DeviceFirmwareDeleteSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.delete.HxhTokenDeleteSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select.HxhTokenSelectAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select.HxhTokenSelectFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select.HxhTokenSelectSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.effect.connect.HxhConnectionTestAction;
import de.fenbetia.desktopclient.core.hxhapi.effect.connect.HxhConnectionTestFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.effect.connect.HxhConnectionTestSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadata;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download.HxhFirmwareDownloadAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download.HxhFirmwareDownloadFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download.HxhFirmwareDownloadSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.init.HxhFirmwareStateInitAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhGetReportUpdatesFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.report.effect.status.HxhGetReportUpdatesSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.settings.effect.load.HxhSettingsLoadSuccessAction;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

import java.nio.file.Path;

@Component
public class HxhFeature extends Feature<HxhState> {
    /**
     * All reducer handlers are registered once here, so the feature keeps no mutable fields of its
     * own and every value lives in HxhState.
     */
    public HxhFeature() {
        super("hxh");

        // Starts from initialState (UNCONFIGURED, valid false, default settings, everything else
        // null). A typical trace: credentials load success stores the credentials with valid
        // false; token select sets CONNECTING and clears both error fields; token select success
        // sets valid true but leaves the status at CONNECTING; only report-update success or
        // connection-test success moves it to CONNECTED. Connection-test success never touches
        // valid, while report-update success and failure set it. Token select failure clears
        // credentials and stores only the error message, leaving the details null. Token delete
        // resets everything to UNCONFIGURED.
        createReducer(HxhState.initialState(),

                // Credentials loaded
                on(HxhCredentialsLoadSuccessAction.class, (state, action) ->
                        state.toBuilder()
                                .credentials(action.credentials)
                                .valid(false) // Will be set to true when token is successfully selected
                                .build()
                ),

                on(HxhCredentialsLoadFailureAction.class, (state, action) ->
                        state.toBuilder()
                                .credentials(null)
                                .valid(false)
                                .build()
                ),

                // Settings loaded
                on(HxhSettingsLoadSuccessAction.class, (state, action) ->
                        state.toBuilder()
                                .settings(action.settings)
                                .build()
                ),

                // Get report updates success
                on(HxhGetReportUpdatesSuccessAction.class, (state, action) ->
                        state.toBuilder()
                                .valid(true)
                                .connectionStatus(HxhConnectionStatus.CONNECTED)
                                .connectionError(null)
                                .connectionErrorDetails(null)
                                .build()
                ),

                // Get report updates failure
                on(HxhGetReportUpdatesFailureAction.class, (state, action) ->
                        state.toBuilder()
                                .valid(false)
                                .connectionStatus(HxhConnectionStatus.FAILED)
                                .connectionError(action.error)
                                .connectionErrorDetails(action.technicalDetails)
                                .build()
                ),

                // Token selection initiated
                on(HxhTokenSelectAction.class, (state, action) ->
                        state.toBuilder()
                                .connectionStatus(HxhConnectionStatus.CONNECTING)
                                .connectionError(null)
                                .connectionErrorDetails(null)
                                .build()
                ),

                // Token selection success
                on(HxhTokenSelectSuccessAction.class, (state, action) ->
                        state.toBuilder()
                                .valid(true)
                                .build()
                ),

                // Token selection failure
                on(HxhTokenSelectFailureAction.class, (state, action) ->
                        state.toBuilder()
                                .credentials(null)
                                .valid(false)
                                .connectionStatus(HxhConnectionStatus.FAILED)
                                .connectionError(action.error)
                                .connectionErrorDetails(null)
                                .build()
                ),

                // Connection test initiated
                on(HxhConnectionTestAction.class, (state, action) ->
                        state.toBuilder()
                                .connectionStatus(HxhConnectionStatus.CONNECTING)
                                .build()
                ),

                // Connection test success
                on(HxhConnectionTestSuccessAction.class, (state, action) ->
                        state.toBuilder()
                                .connectionStatus(HxhConnectionStatus.CONNECTED)
                                .connectionError(null)
                                .connectionErrorDetails(null)
                                .build()
                ),

                // Connection test failure
                on(HxhConnectionTestFailureAction.class, (state, action) ->
                        state.toBuilder()
                                .connectionStatus(HxhConnectionStatus.FAILED)
                                .connectionError(action.error)
                                .connectionErrorDetails(action.technicalDetails)
                                .build()
                ),

                // Token deleted
                on(HxhTokenDeleteSuccessAction.class, (state, action) ->
                        state.toBuilder()
                                .credentials(null)
                                .valid(false)
                                .connectionStatus(HxhConnectionStatus.UNCONFIGURED)
                                .connectionError(null)
                                .connectionErrorDetails(null)
                                .build()
                ),

                // Firmware download started
                on(HxhFirmwareDownloadAction.class, (state, action) ->
                        state.toBuilder()
                                .firmwareDownloadInProgress(true)
                                .build()
                ),

                // Firmware download success
                on(HxhFirmwareDownloadSuccessAction.class, (state, action) -> {
                    // Keeps only the last path component, so "/data/fw/device.bin" becomes
                    // "device.bin". The stored name then has the same form as the localFileName
                    // carried by the firmware init action. This requires a non-null localFilePath
                    // that ends in a file name.
                    String fileName = Path.of(action.localFilePath).getFileName().toString();
                    // Metadata and the cleared in-progress flag land in the same new state, so
                    // observers never see new metadata while the flag is still true. A failed
                    // download only clears the flag and keeps any earlier metadata. The metadata
                    // stays until the device firmware delete action sets it back to null.
                    return state.toBuilder()
                            .firmwareMetadata(new FirmwareMetadata(
                                    action.id,
                                    action.version,
                                    action.lastCriticalUpdate,
                                    fileName
                            ))
                            .firmwareDownloadInProgress(false)
                            .build();
                }),

                // Firmware download failure
                on(HxhFirmwareDownloadFailureAction.class, (state, action) ->
                        state.toBuilder()
                                .firmwareDownloadInProgress(false)
                                .build()
                ),

                // Firmware state initialized
                on(HxhFirmwareStateInitAction.class, (state, action) ->
                        state.toBuilder()
                                .firmwareMetadata(new FirmwareMetadata(
                                        action.id,
                                        action.version,
                                        action.lastCriticalUpdate,
                                        action.localFileName
                                ))
                                .build()
                ),

                // Firmware file deleted
                on(DeviceFirmwareDeleteSuccessAction.class, (state, action) ->
                        state.toBuilder()
                                .firmwareMetadata(null)
                                .build()
                )

        );
    }
}
