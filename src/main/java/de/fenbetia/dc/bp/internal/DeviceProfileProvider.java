/*
 * Keeps one shared set of device profiles: a basic profile used while a device is still
 * unidentified, and known profiles keyed by identifier. init builds the basic profile and
 * registers three known types, each limited to a single firmware number. get picks the profile
 * whose firmware range contains the device's firmware number and throws UnsupportedDeviceException
 * when none does. Serial numbers with the Tel-O-Graph prefix never match.
 */
package de.fenbetia.dc.bp.internal;

import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.bp.internal.builder.DeviceProfileBuilder;
import de.fenbetia.dc.bp.internal.builder.DeviceTypeBuilder;
import de.fenbetia.dc.bp.internal.driver.Capability;
import de.fenbetia.dc.commons.api.DeviceType;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides profile information for an ABPM Device.
 *
 */
public class DeviceProfileProvider {

    /**
     * Inner and non-static, so it can only be created through a provider instance, as get does.
     */
    public class UnsupportedDeviceException extends Exception {
        public UnsupportedDeviceException(String message) {
            super(message);
        }
    }

    /**
     * Serial numbers starting with TL are coming from Tel-O-Graphs
     */
    public static final String PREFIX_SERIALNUMBER_TEL_O_GRAPH = "TL";

    /**
     * Created lazily without synchronization; getInstance runs init once when it first creates it.
     */
    private static DeviceProfileProvider instance;

    private AbpmDeviceProfile basicDeviceProfile;
    /**
     * Keyed by each profile's identifier, so a profile put under an existing identifier replaces
     * the earlier one.
     */
    private Map<String, AbpmDeviceProfile> profiles;

    private DeviceProfileProvider() {
        profiles = new HashMap<>();
    }

    public static DeviceProfileProvider getInstance() {
        if (instance == null) {
            instance = new DeviceProfileProvider();
            instance.init();
        }
        return instance;
    }

    /**
     * Null until init has run.
     */
    public AbpmDeviceProfile getBasic() {
        return basicDeviceProfile;
    }

    public AbpmDeviceProfile get(AbpmDeviceInformation deviceInformation)
        throws UnsupportedDeviceException {
        return get(deviceInformation.getSerialNumber(),
                   deviceInformation.getFirmwareNumber());
    }

    /**
     * Both range bounds are inclusive. For example, firmware 200212 falls in 200212 to 200212 and
     * matches, while 200100 matches no range and throws. The ranges registered here do not
     * overlap, so HashMap iteration order does not decide between them. A serial number starting
     * with TL fails the filter for every profile and therefore always throws.
     */
    public AbpmDeviceProfile get(String serialNumber, int firmwareNumber)
        throws UnsupportedDeviceException {
        AbpmDeviceProfile profile = profiles.values()
                                            .stream()
                                            // Tel-O-Graphs are not matched, their serialnumber prefix differs
                                            .filter(p -> {
                                                if (serialNumber.startsWith(PREFIX_SERIALNUMBER_TEL_O_GRAPH)) {
                                                    return false;
                                                }
                                                return firmwareNumber <= p.getFirmwareNumberTo() &&
                                                       firmwareNumber >= p.getFirmwareNumberFrom();
                                            })
                                            .findFirst().orElse(null);
        if (profile == null) {
            throw new UnsupportedDeviceException(String.format("Device %s with firmware %s not supported.",
                                                               serialNumber, firmwareNumber));
        }
        return profile;
    }

    /**
     * Returns this so it can be chained, as ActivePortWatch does. Each call rebuilds the basic
     * profile and puts the three known profiles again.
     */
    public DeviceProfileProvider init() {
        // init basic device profile
        DeviceType basic = new DeviceTypeBuilder("BP-Device", "GENERIC", 2)
            .addInterface(DeviceType.INTERFACE_TYPE.USB, DeviceType.INTERFACE_SPEED.BAUD_9600)
            .addInterface(DeviceType.INTERFACE_TYPE.BT, DeviceType.INTERFACE_SPEED.BAUD_9600)
            .addInterface(DeviceType.INTERFACE_TYPE.IR, DeviceType.INTERFACE_SPEED.BAUD_9600)
            .description("Default device for detection purposes")
            .build();
        // A gap of 500 on this profile, against 50 on the known ones, makes early traffic with an
        // unidentified device slower.
        basicDeviceProfile =
                new DeviceProfileBuilder("IEM")
                        .gap(500)
                        .deviceType(basic)
                        .build();

        // add known types
        mobNG();
        mobNG200007();
        mobUSBC();
        return this;
    }

    /**
     * Matches only firmware 200313 and is the only type limited to USB. It uses the same gaps and
     * timeouts as mobNG and adds the mob-usbc return code policy.
     */
    private void mobUSBC() {
        DeviceType mobUSBC = new DeviceTypeBuilder("Mobil-O-Graph", "IEM GmbH", 3)
                .addInterface(DeviceType.INTERFACE_TYPE.USB,
                              DeviceType.INTERFACE_SPEED.BAUD_115200,
                              DeviceType.INTERFACE_SPEED.BAUD_9600,
                              DeviceType.INTERFACE_SPEED.BAUD_115200)
                .description("Mobil-O-Graph USB-C")
                .build();
        AbpmDeviceProfile profileMobUSBC =
                new DeviceProfileBuilder("IEM-USBC")
                        .deviceType(mobUSBC)
                        /// just a single firmware
                        .firmwares(200313,200313)
                        // default 50ms gap
                        .gap(50)
                        .gap(Capability.GENERATE_HASH, 250)
                        .timeout(Capability.GENERATE_HASH, 2000)
                        .timeout(Capability.READ_MEASUREMENTS, 20000)
                        .gap(Capability.READ_PWA_MEASUREMENT, 150)
                        .timeout(Capability.READ_PWA_MEASUREMENT, 1500)
                        .timeout(Capability.READ_PWA_RAW_DATA, 300)
                        .timeout(Capability.RESET_LICENSE, 1500)
                        .timeout(Capability.WRITE_LICENSE, 1500)
                        .returnCodePolicy("mob-usbc")
                        .build();
        profiles.put(profileMobUSBC.getIdentifier(), profileMobUSBC);
    }

    /**
     * Matches only firmware 200212. It has USB, BT and IR interfaces and longer gaps and timeouts
     * for hash generation, measurement reading, PWA and licensing.
     */
    private void mobNG() {
        DeviceType mobNG = new DeviceTypeBuilder("Mobil-O-Graph", "IEM GmbH", 2)
                .addInterface(DeviceType.INTERFACE_TYPE.USB,
                              DeviceType.INTERFACE_SPEED.BAUD_115200,
                              DeviceType.INTERFACE_SPEED.BAUD_9600,
                              DeviceType.INTERFACE_SPEED.BAUD_115200)
                .addInterface(DeviceType.INTERFACE_TYPE.BT,
                              DeviceType.INTERFACE_SPEED.BAUD_9600,
                              DeviceType.INTERFACE_SPEED.BAUD_9600)
                .addInterface(DeviceType.INTERFACE_TYPE.IR,
                              DeviceType.INTERFACE_SPEED.BAUD_9600)
                .description("Mobil-O-Graph-NG")
                .build();
        AbpmDeviceProfile profile =
                new DeviceProfileBuilder("IEM")
                        .deviceType(mobNG)
                        /// just a single firmware
                        .firmwares(200212, 200212)
                        // default 50ms gap
                        .gap(50)
                        .gap(Capability.GENERATE_HASH, 250)
                        .timeout(Capability.GENERATE_HASH, 2000)
                        .timeout(Capability.READ_MEASUREMENTS, 20000)
                        .gap(Capability.READ_PWA_MEASUREMENT, 150)
                        .timeout(Capability.READ_PWA_MEASUREMENT, 1500)
                        .timeout(Capability.READ_PWA_RAW_DATA, 300)
                        .timeout(Capability.RESET_LICENSE, 1500)
                        .timeout(Capability.WRITE_LICENSE, 1500)
                        .build();
        profiles.put(profile.getIdentifier(), profile);
    }

    private void mobNG200007() {
        // special mobo which is not able to do pwa related stuff (licensing)
        DeviceType mob200007 = new DeviceTypeBuilder("Mobil-O-Graph", "IEM GmbH", 1)
                .addInterface(DeviceType.INTERFACE_TYPE.USB,
                              DeviceType.INTERFACE_SPEED.BAUD_115200,
                              DeviceType.INTERFACE_SPEED.BAUD_9600,
                              DeviceType.INTERFACE_SPEED.BAUD_115200)
                .addInterface(DeviceType.INTERFACE_TYPE.BT,
                              DeviceType.INTERFACE_SPEED.BAUD_9600,
                              DeviceType.INTERFACE_SPEED.BAUD_9600)
                .addInterface(DeviceType.INTERFACE_TYPE.IR,
                              DeviceType.INTERFACE_SPEED.BAUD_9600)
                .description("Mobil-O-Graph-NG-200007")
                .build();
        // Uses its own identifier, so it is stored next to the IEM profiles instead of replacing
        // them. It matches only firmware 200007, switches off all PWA, licensing and command
        // encryption, and tunes only serial number reading and measurement reading.
        AbpmDeviceProfile profile =
                new DeviceProfileBuilder("IEM-200007")
                        .deviceType(mob200007)
                        .firmwares(200007, 200007)
                        .pwaCapable(false)
                        .pwaEncrypted(false)
                        .pwaLicensingCapable(false)
                        .commandsEncrypted(false)
                        // default 50ms gap
                        .gap(50)
                        .gap(Capability.READ_SN, 300)
                        .timeout(Capability.READ_SN, 5000)
                        .timeout(Capability.READ_MEASUREMENTS, 20000)
                        .build();
        profiles.put(profile.getIdentifier(), profile);
    }

}
