/*
 * Holds one immutable snapshot of the HxH credentials, settings, connection outcome and firmware
 * download data. Every field is final. Lombok supplies the getters, value equality and a builder
 * whose toBuilder lets reducers copy a state and change a few fields. @Jacksonized lets Jackson
 * deserialize through that same builder.
 */
package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadata;
import de.fenbetia.desktopclient.core.hxhapi.settings.HxhSettings;
import de.fenbetia.rx.state.State;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * With callSuper = false, equality and hash codes compare only the fields declared here and ignore
 * anything inherited from State.
 */
@EqualsAndHashCode(callSuper = false)
@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
public class HxhState extends State {
    /**
     * Credentials loaded from the credentials file.
     */
    private final HxhCredentials credentials;

    /**
     * HxH settings.
     */
    @Builder.Default
    private final HxhSettings settings = HxhSettings.defaults();

    /**
     * Whether the credentials in the credentials file are currently valid.
     */
    @Builder.Default
    private final boolean valid = false;

    /**
     * Last time the credentials file was checked.
     */
    private final Instant lastCredentialsFileChecked;

    /**
     * Connection status.
     */
    @Builder.Default
    private final HxhConnectionStatus connectionStatus = HxhConnectionStatus.UNCONFIGURED;

    /**
     * Connection error message.
     */
    private final String connectionError;

    /**
     * Technical details of the connection error.
     */
    private final String connectionErrorDetails;

    /**
     * Firmware metadata.
     */
    private final FirmwareMetadata firmwareMetadata;

    /**
     * Whether firmware download is in progress.
     */
    @Builder.Default
    private final boolean firmwareDownloadInProgress = false;

    /**
     * Creates the initial state.
     */
    public static HxhState initialState() {
        // An empty builder applies the @Builder.Default values: default settings, valid false,
        // UNCONFIGURED and no download in progress. The credentials, check time, both error fields
        // and the firmware metadata stay null.
        return HxhState.builder().build();
    }
}
