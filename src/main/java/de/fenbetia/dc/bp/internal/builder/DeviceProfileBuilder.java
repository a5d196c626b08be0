/*
 * Fluent builder of an AbpmDeviceProfile: device type, firmware range, capability flags, return
 * code policy, gaps and timeouts. build also builds the profile's driver.
 */
package de.fenbetia.dc.bp.internal.builder;

import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.api.driver.Operation;

public class DeviceProfileBuilder {

    /**
     * Every call changes this one profile, and build returns it itself, so a second build returns
     * the same object with a new driver.
     */
    private final AbpmDeviceProfile profile = new AbpmDeviceProfile();

    public DeviceProfileBuilder(String identifier) {
        profile.setIdentifier(identifier);
    }

    /**
     * Default gap in milliseconds before each command.
     */
    public DeviceProfileBuilder gap(int gap) {
        profile.getTiming().setGap(gap);
        return this;
    }

    public DeviceProfileBuilder gap(Operation operation, int gap) {
        // Per-operation gaps are stored as long; a second call for the same operation replaces the
        // first.
        profile.getTiming().getGaps().put(operation, (long) gap);
        return this;
    }

    public DeviceProfileBuilder timeout(Operation operation, int timeout) {
        // A second call for the same operation replaces its timeout.
        profile.getTiming().getTimeouts().put(operation, timeout);
        return this;
    }

    public DeviceProfileBuilder deviceType(DeviceType deviceType) {
        profile.setDeviceType(deviceType);
        return this;
    }

    /**
     * Inclusive range of firmware numbers.
     */
    public DeviceProfileBuilder firmwares(int from, int to) {
        // No check that from is at most to.
        profile.setFirmwareNumberFrom(from);
        profile.setFirmwareNumberTo(to);
        return this;
    }

    public DeviceProfileBuilder pwaCapable(boolean pwaCapable) {
        profile.setPwaCapable(pwaCapable);
        return this;
    }

    public DeviceProfileBuilder pwaEncrypted(boolean pwaEncrypted) {
        profile.setPwaEncrypted(pwaEncrypted);
        return this;
    }

    public DeviceProfileBuilder pwaLicensingCapable(boolean pwaLicensingCapable) {
        profile.setPwaLicensingCapable(pwaLicensingCapable);
        return this;
    }

    public DeviceProfileBuilder commandsEncrypted(boolean commandsEncrypted) {
        profile.setCommandsEncrypted(commandsEncrypted);
        return this;
    }

    public DeviceProfileBuilder returnCodePolicy(String returnCodePolicy) {
        profile.setReturnCodePolicy(returnCodePolicy);
        return this;
    }

    public AbpmDeviceProfile build() {
        // DriverBuilder gets the profile as configured up to this point, so all setters belong
        // before build.
        profile.setDeviceDriver(new DriverBuilder().build(profile));
        return profile;
    }
}
