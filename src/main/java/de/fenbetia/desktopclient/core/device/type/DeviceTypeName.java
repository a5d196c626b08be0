/*
 * Lists the known device types with their display labels and resolves a label string back to its
 * constant.
 */
package de.fenbetia.desktopclient.core.device.type;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Known device types, each with its display label.
 */
@Getter
@RequiredArgsConstructor
public enum DeviceTypeName {
    HXR_EDF("HXR IEM-Brazil"),
    HXR_KI("HXR IEM"),
    HXR_HOLTER("HXR Holter"),
    MOB("Mobil-O-Graph");

    private final String label;

    /**
     * @param label the expected string value
     * @return the matching enum value, or empty if none matches
     */
    public static Optional<DeviceTypeName> ofLabel(final String label) {
        if (label == null) {
            return Optional.empty();
        }
        // Matching is exact and case-sensitive: "HXR Holter" gives HXR_HOLTER, while "hxr holter"
        // gives empty.
        return Arrays.stream(DeviceTypeName.values()).filter(t -> t.label.equals(label)).findFirst();
    }
}
