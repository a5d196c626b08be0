/*
 * Offers the serial ports of the machine, or, with the system property device.simulator set to
 * true, the port of the simulated ABPM device instead.
 */
package de.fenbetia.dc.bp.internal;

import de.fenbetia.dc.bp.simulator.SimulatedSerialPort;
import de.fenbetia.dc.commons.internal.IPortDiscovery;
import de.fenbetia.dc.commons.internal.ISerialPort;
import de.fenbetia.dc.commons.internal.PlatformSupport;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSerialPortDiscovery implements IPortDiscovery<ISerialPort> {

    /**
     * Ports returned by the previous discover call; each call compares its new findings against
     * this list and then replaces it.
     */
    private List<ISerialPort> ports = new ArrayList<>();

    @Override
    public synchronized DiscoveryResult<ISerialPort> discover() {
        // Keyed by system port path, so two ports with the same path count once, and insertion
        // order follows getCommPorts.
        Map<String, ISerialPort> found = new LinkedHashMap<>();
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case; any other value or no property scans the real ports.
        if (Boolean.getBoolean(PlatformSupport.SIMULATOR_PROPERTY)) {
            SimulatedSerialPort simulated = SimulatedSerialPort.get();
            // An unplugged simulated device leaves the map empty.
            if (simulated.getDevice().isPlugged()) {
                found.put(simulated.getSystemPortPath(), simulated);
            }
        } else {
            for (SerialPort port : SerialPort.getCommPorts()) {
                found.put(port.getSystemPortPath(), new JSerialPort(port));
            }
        }
        DiscoveryResult<ISerialPort> result = delta(found, ports);
        // Storing the result's ports makes the next call compare against this one; synchronized
        // keeps two callers from interleaving this read and replace.
        ports = result.getPorts();
        return result;
    }
}
