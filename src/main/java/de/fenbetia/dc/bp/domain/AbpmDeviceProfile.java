/*
 * Mutable settings holder for a blood-pressure device profile tied to MobNgDriver: default serial
 * speed, encryption and PWA capability flags, a stop byte and timing values. Every flag defaults
 * to true and the speed to 9600 baud, so a profile built without setters describes an encrypted,
 * PWA- and licensing-capable device. Setters store values as given, with no checks.
 */
package de.fenbetia.dc.bp.domain;

import de.fenbetia.dc.bp.internal.driver.MobNgDriver;
import de.fenbetia.dc.bp.internal.flow.TimingProvider;
import de.fenbetia.dc.commons.api.DeviceProfile;
import de.fenbetia.dc.commons.api.DeviceType;

public class AbpmDeviceProfile extends DeviceProfile<MobNgDriver> {

    /**
     * Initial speed; each profile keeps it until setDefaultBaudRate is called.
     */
    private DeviceType.INTERFACE_SPEED defaultBaudRate = DeviceType.INTERFACE_SPEED.BAUD_9600;

    private boolean commandsEncrypted = true;

    private boolean pwaEncrypted = true;

    private boolean pwaCapable = true;

    private boolean pwaLicensingCapable = true;

    /**
     * An int with no range check, so values outside 0 to 255 are stored as given.
     */
    private int stopByte = 0;

    /**
     * Each profile starts with its own Timing instance; setTiming swaps the reference, and null is
     * accepted.
     */
    private TimingProvider.Timing timing = new TimingProvider.Timing();

    public TimingProvider.Timing getTiming() {
        return timing;
    }

    public void setTiming(final TimingProvider.Timing timing) {
        this.timing = timing;
    }

    public DeviceType.INTERFACE_SPEED getDefaultBaudRate() {
        return defaultBaudRate;
    }

    public void setDefaultBaudRate(final DeviceType.INTERFACE_SPEED defaultBaudRate) {
        this.defaultBaudRate = defaultBaudRate;
    }

    public boolean isCommandsEncrypted() {
        return commandsEncrypted;
    }

    public void setCommandsEncrypted(final boolean commandsEncrypted) {
        this.commandsEncrypted = commandsEncrypted;
    }

    public boolean isPwaEncrypted() {
        return pwaEncrypted;
    }

    public void setPwaEncrypted(final boolean pwaEncrypted) {
        this.pwaEncrypted = pwaEncrypted;
    }

    public boolean isPwaCapable() {
        return pwaCapable;
    }

    public void setPwaCapable(final boolean pwaCapable) {
        this.pwaCapable = pwaCapable;
    }

    public boolean isPwaLicensingCapable() {
        return pwaLicensingCapable;
    }

    public void setPwaLicensingCapable(final boolean pwaLicensingCapable) {
        this.pwaLicensingCapable = pwaLicensingCapable;
    }

    public int getStopByte() {
        return stopByte;
    }

    public void setStopByte(final int stopByte) {
        this.stopByte = stopByte;
    }

}
