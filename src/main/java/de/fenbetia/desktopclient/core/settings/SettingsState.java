/*
 * Immutable settings value whose copies are derived through toBuilder, with equality over all
 * fields. Builder defaults fill any field a builder leaves unset.
 */
package de.fenbetia.desktopclient.core.settings;

import de.fenbetia.rx.state.State;

import java.time.LocalDate;
import java.time.Period;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 *
 * State object for application settings such as version, release date and device calibration interval.
 *
 */
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class SettingsState extends State{

    public static SettingsState initialState() {
        return SettingsState.builder()
                .build();
    }

    /**
     * Builder.Default keeps "-" until properties supply a version; without it the builder would
     * leave the field null.
     */
    @Builder.Default
    String appVersion = "-";

    @Builder.Default
    boolean officialRelease = false;

    /**
     * No default, so this stays null until a release date parses.
     */
    LocalDate releaseDate;

    @Builder.Default
    String softwareName = "-";

    /**
     * Two years until a calibration interval action replaces it.
     */
    @Builder.Default
    Period abpmDeviceCalibrationInterval = Period.ofYears(2);

}
