/*
 * Serial connection for these devices: it adds a driver slot, a timing object and the ABPM
 * information type to the shared serial connection. The driver stays null until ActivePortWatch
 * binds the profile's driver after discovery. contextMap adds device fields from the current
 * information, under the CTX keys, to the base context.
 */
package de.fenbetia.dc.bp.internal;

import de.fenbetia.dc.bp.IEMBPV1Adapter;
import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.internal.driver.MobNgDriver;
import de.fenbetia.dc.bp.internal.flow.TimingProvider;
import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.api.ITimingProvider;
import de.fenbetia.dc.commons.internal.ISerialPort;
import de.fenbetia.dc.commons.internal.ISerialPortReader;
import de.fenbetia.dc.commons.internal.SerialDeviceConnection;

import java.util.Map;

/**
 * Device connection for IEM Mobs.
 */
public class IEMMobDeviceConnection extends
                                    SerialDeviceConnection<IEMBPV1Adapter, AbpmDeviceInformation> {
    /**
     * Keys that contextMap adds; "hardwareVersion" is used there as a literal with no constant.
     */
    public static final String CTX_FIRMWARE_NUMBER = "firmwareNumber";
    public static final String CTX_MAIN_FIRMWARE_VERSION_NUMBER = "mainFirmwareVersionNumber";
    public static final String CTX_MEMORY_VOLTAGE = "memoryVoltage";
    public static final String CTX_LICENSE = "license";
    public static final String CTX_DATE_OF_CALIBRATION = "dateOfCalibration";

    // used driver - is bound after device discovery
    private MobNgDriver driver;
    /**
     * Starts with a default Timing, and setTiming can replace it.
     */
    private TimingProvider.Timing timing = new TimingProvider.Timing();

    /**
     * The device for the serial port connection.
     * 
     * @param connectionType
     *            the connection type
     * @param connectionSpeed
     *            the connection speed
     * @param port
     *            the port
     * @param onDataListener
     *            the on data listener
     * @param timingProvider
     *            to get the timing
     * @param adapter
     *            the client adapter
     */
    public IEMMobDeviceConnection(DeviceType.INTERFACE_TYPE connectionType,
                                  DeviceType.INTERFACE_SPEED connectionSpeed,
                                  AbstractDeviceConnection.Port<ISerialPort> port, ISerialPortReader onDataListener,
                                  ITimingProvider timingProvider, IEMBPV1Adapter adapter) {
        super(connectionType, connectionSpeed, port, onDataListener, timingProvider, adapter);
    }

    /**
     * Returns null before a profile has been mapped.
     */
    @Override
    public MobNgDriver getDriver() {
        return driver;
    }

    public void setDriver(MobNgDriver driver) {
        this.driver = driver;
    }

    public TimingProvider.Timing getTiming() {
        return timing;
    }

    public void setTiming(TimingProvider.Timing timing) {
        this.timing = timing;
    }

    /**
     * Supplies the ABPM information type that getDeviceInformation returns on this connection.
     */
    @Override
    public AbpmDeviceInformation createDeviceInformation() {
        return new AbpmDeviceInformation();
    }

    @Override
    public Map<String, Object> contextMap() {
        Map<String, Object> context = super.contextMap();
        AbpmDeviceInformation info = getDeviceInformation();
        // Without device information only the base context is returned.
        if (info == null) {
            return context;
        }
        // Each value is passed as a supplier, so the getter runs inside putSafely and not before
        // the call.
        putSafely(context, CTX_FIRMWARE_NUMBER, info::getFirmwareNumber);
        putSafely(context, CTX_MAIN_FIRMWARE_VERSION_NUMBER, info::getMainFirmwareVersionNumber);
        putSafely(context, CTX_MEMORY_VOLTAGE, info::getMemoryVoltage);
        putSafely(context, CTX_LICENSE, info::getLicense);
        putSafely(context, CTX_DATE_OF_CALIBRATION,
                  () -> info.getDateOfCalibration().toString());
        // Reads the profile's device type, so it reflects the basic profile until
        // mapProfileAndDriver has set the real one.
        putSafely(context, "hardwareVersion",
                  () -> info.getProfile().getDeviceType().getHardwareRevision());
        return context;
    }
}
