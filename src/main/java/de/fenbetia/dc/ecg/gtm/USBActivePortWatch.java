/*
 * Watches one USB port for a recorder: touch checks whether the port currently appears in port
 * discovery, and touchAndConnect opens the device, beeps it and reads its common info before
 * marking the watch connected and reporting the connection to the adapter. connected and
 * deviceConnection are inherited state, and connectionLost clears the flag and tells the adapter
 * which port path was lost.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.internal.AbstractActivePortWatch;
import de.fenbetia.dc.ecg.gtm.domain.ECGRecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special {@link de.fenbetia.dc.ecg.gtm.domain.ECGRecorder} related watchlist instance.
 * This watch list is created for every {@link USBPort} to watch all possibly connectable ECG devices.
 * The method {@link #touch()} scans for the USB device on the given port and
 * {@link #touchAndConnect()} scans and connects to it.
 */
public class USBActivePortWatch extends AbstractActivePortWatch<USBPort, GTMECGV1Adapter, ECGDeviceConnection> {
    private static final Logger LOGGER = LoggerFactory.getLogger(USBActivePortWatch.class);
    private USBPort port;
    private GTMECGV1Adapter adapter;

    public USBActivePortWatch(USBPort port, GTMECGV1Adapter adapter) {
        this.port = port;
        this.adapter = adapter;
        // One device connection is created per watch and reused for every connect attempt.
        this.deviceConnection = adapter.connectionFactory.create(this.port, adapter);
        adapter.registerListener(deviceConnection);
    }

    @Override
    protected void connectionLost() {
        connected = false;
        adapter.deviceConnectionLost(port.getSystemPortPath());
    }

    @Override
    protected boolean touch() {
        // Runs a fresh discovery on each call and matches ports by system path only.
        return adapter.portDiscovery().discover()
                .getPorts()
                .stream().anyMatch(p -> p.getSystemPortPath().equals(port.getSystemPortPath()));
    }

    @Override
    protected boolean touchAndConnect() {
        // connected is set and the adapter notified only after connect, beep and readCommonInfo
        // have all returned, so a device that fails any step is not reported.
        if (deviceConnection.getDriver().connect(deviceConnection)) {
            // some action to see the device is a device
            deviceConnection.getDriver().beep(deviceConnection);

            // read common info to be sure that a device is connected
            ECGRecorder recorder = deviceConnection.getDriver().readCommonInfo(deviceConnection);

            LOGGER.debug("ECG device found:");
            LOGGER.debug("Serial number: {}", recorder.getSerialNumber());
            LOGGER.debug("Device type: {}", recorder.getDeviceType());
            LOGGER.debug("Hardware version: {}", recorder.getHardwareVersion());
            LOGGER.debug("Firmware version: {}", recorder.getFirmwareVersion());
            connected = true;
            adapter.deviceDetected(this.deviceConnection);
            return true;
        } else {
            LOGGER.info("Connect failed for ECG device on port {}; will retry.", port.getSystemPortPath());
            return false;
        }
    }
}
