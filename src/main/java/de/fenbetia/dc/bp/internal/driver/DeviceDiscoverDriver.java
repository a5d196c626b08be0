/*
 * Finds and identifies a device: sync, silent sync, beep and reading serial number and firmware.
 * The drivers of the known devices extend it.
 */
package de.fenbetia.dc.bp.internal.driver;

import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.bp.internal.flow.CommandExecutionContext;
import de.fenbetia.dc.bp.internal.flow.CommunicationJobFactory;
import de.fenbetia.dc.commons.api.DeviceProfile;
import de.fenbetia.dc.commons.api.driver.IDiscoveryDriver;

/**
 * Each operation builds a job for one Capability through CommunicationJobFactory and runs it.
 */
public class DeviceDiscoverDriver extends AbstractDriver implements IDiscoveryDriver<IEMMobDeviceConnection> {

    public DeviceDiscoverDriver(DeviceProfile deviceProfile) {
        super(deviceProfile);
    }

    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    @Override
    public void sync(IEMMobDeviceConnection connection) {
        // The job result is not read here, unlike syncSilent.
        CommunicationJobFactory.create(this, Capability.SYNC, connection).exec();
    }

    @Override
    public boolean syncSilent(IEMMobDeviceConnection connection) {
        // Reports the job's success as a boolean, which BaudRateSupport.toggle uses to decide
        // whether the device answered at the other speed.
        return CommunicationJobFactory.create(this, Capability.SYNC_SILENT, connection).exec().getResult().isSuccessful();
    }

    @Override
    public void beep(IEMMobDeviceConnection connection) {
        CommunicationJobFactory.create(this, Capability.BEEP, connection).exec();
    }

    @Override
    public void readCommonInfo(IEMMobDeviceConnection connection) {
        // One context is shared, so both reads run against the same connection state, serial
        // number first, then firmware.
        CommandExecutionContext context = new CommandExecutionContext(connection);
        CommunicationJobFactory.create(this, Capability.READ_SN, context).exec();
        CommunicationJobFactory.create(this, Capability.READ_FW, context).exec();
    }
}
