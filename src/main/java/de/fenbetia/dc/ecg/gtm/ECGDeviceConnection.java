/*
 * Represents one USB-attached ECG device as a framework connection whose link is managed by the
 * native driver, so opening always reports success and finalizing does nothing. The connection
 * carries the shared driver, which adapter operations fetch through getDriver. contextMap adds the
 * device's hardware version, battery level and state to the base context once device information
 * exists.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation;

import java.util.Map;

public class ECGDeviceConnection extends AbstractDeviceConnection<USBPort, GTMECGV1Adapter, ECGDeviceInformation> {

    public static final String CTX_BATTERY_LEVEL_PERCENTAGE = "batteryLevelPercentage";

    public static final String CTX_DEVICE_STATE = "deviceState";

    private GetemedECGDriver driver;

    public ECGDeviceConnection(Port<USBPort> port, GetemedECGDriver driver, GTMECGV1Adapter adapter) {
        // USB since this is connection based on a physical USB connection
        super(DeviceType.INTERFACE_TYPE.USB, port, adapter);
        this.driver = driver;
    }

    public GetemedECGDriver getDriver() {
        return driver;
    }

    @Override
    public ECGDeviceInformation createDeviceInformation() {
        return new ECGDeviceInformation();
    }

    @Override
    public boolean open(IDeviceAndCableListener.STATE_HINT stateHint) {
        // there is nothing to do here, the native driver managed the connection establishing
        return true;
    }

    @Override
    protected void finalizeExecution() {
        // there is nothing to do here, the native driver managed the connection closing
    }

    @Override
    public Map<String, Object> contextMap() {
        var context = super.contextMap();

        var info = getDeviceInformation();
        // Without device information only the base context is returned, so callers must not expect
        // the three device keys to be present.
        if (info == null) {
            return context;
        }

        putSafely(context, "hardwareVersion", info::getHardwareVersion);
        putSafely(context, CTX_BATTERY_LEVEL_PERCENTAGE, info::getBatteryLevelPercentage);
        putSafely(context, CTX_DEVICE_STATE, info::getDeviceState);

        return context;
    }
}
