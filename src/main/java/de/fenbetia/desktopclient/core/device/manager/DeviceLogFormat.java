/*
 * Builds one-line "type=..., serial=..." strings for log messages from either a Device or a device
 * connection, so callers never need to null-check first. Each describe overload walks its own
 * chain of optional objects and passes whatever it reaches to one shared formatter, which replaces
 * every missing part with "unknown".
 */
package de.fenbetia.desktopclient.core.device.manager;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.DeviceProfile;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeName;

/**
 * Helper utility for rendering compact, non-PHI device descriptors for logs.
 */
public final class DeviceLogFormat {
    /**
     * Placeholder for a missing part; a null device prints as "type=unknown, serial=unknown".
     */
    private static final String UNKNOWN = "unknown";

    private DeviceLogFormat() {
    }

    public static String describe(Device device) {
        if (device == null) {
            return formatDeviceDescription(null, null);
        }
        // A missing device type and a type without a name both leave the type null, while the
        // serial is still read and logged.
        DeviceTypeName name = device.getDeviceType() != null ? device.getDeviceType().getName() : null;
        String type = name != null ? name.getLabel() : null;
        return formatDeviceDescription(type, device.getSerialNumber());
    }

    public static String describe(AbstractDeviceConnection connection) {
        if (connection == null) {
            return formatDeviceDescription(null, null);
        }
        AbstractDeviceInformation info = connection.getDeviceInformation();
        // Without device information neither the type nor the serial can be reached, so both fall
        // back to the placeholder.
        if (info == null) {
            return formatDeviceDescription(null, null);
        }
        DeviceProfile profile = info.getProfile();
        DeviceType deviceType = profile != null ? profile.getDeviceType() : null;
        String type = deviceType != null ? deviceType.getName() : null;
        return formatDeviceDescription(type, info.getSerialNumber());
    }

    private static String formatDeviceDescription(String type, String serial) {
        return "type=" + (type != null ? type : UNKNOWN) + ", serial=" + (serial != null ? serial : UNKNOWN);
    }
}
