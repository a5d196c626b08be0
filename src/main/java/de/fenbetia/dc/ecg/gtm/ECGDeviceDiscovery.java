/*
 * Turns the driver's device list into USB ports without opening anything, and reports what changed
 * since the previous discovery run by comparing against the remembered port list.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.internal.IPortDiscovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECGDeviceDiscovery implements IPortDiscovery<USBPort> {

    public static final String GTM_ECG_PREFIX = "@ECG-GTM_";
    private static final Logger LOGGER = LoggerFactory.getLogger(ECGDeviceDiscovery.class);

    private List<USBPort> ports = new ArrayList<>();

    private GetemedECGDriver ecgDriver;

    public ECGDeviceDiscovery(GetemedECGDriver ecgDriver) {
        this.ecgDriver = ecgDriver;
    }

    /**
     * Synchronized so that two discovery runs cannot both read and replace the remembered port
     * list at the same time.
     */
    @Override
    public synchronized IPortDiscovery.DiscoveryResult discover() {

        // This is one of our rare cases where we treat a device like a connection being managed by the driver.
        // So for each port in the device list, to make it simple, we NEVER actually open anything
        // during port discovery and create one USBPort for each item in the device list

        final var deviceList = ecgDriver.discover();

        // Collecting an overall list of all available ports
        var foundPorts = new HashMap<String, USBPort>();

        for (final var device : deviceList) {
            LOGGER.trace("Found Getemed USB device {}.", device);
            // The path is the prefix plus the device's hash code, e.g. a hash of 12345 gives
            // "@ECG-GTM_12345"; devices with equal hash codes share one key, and the later one
            // replaces the earlier in the map.
            final var systemPortPath = GTM_ECG_PREFIX + device.hashCode();
            foundPorts.put(systemPortPath, new USBPort(systemPortPath));
        }

        IPortDiscovery.DiscoveryResult discoveryResult = delta(foundPorts, ports);
        // Storing the result's ports makes the next call compare against this run's list.
        this.ports = discoveryResult.getPorts();

        return discoveryResult;
    }
}
