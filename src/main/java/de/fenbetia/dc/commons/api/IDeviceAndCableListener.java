/*
 * Receives everything the device layer reports to an application: devices found and lost, cables
 * plugged and removed, connection state changes, errors, received data and messages.
 */
package de.fenbetia.dc.commons.api;

public interface IDeviceAndCableListener {

    /**
     * How a transaction wants to be reported. SILENT suppresses error publishing and busy
     * indication, DEVICE_DISCOVERED marks the transaction of a first connect.
     */
    enum STATE_HINT {
        STANDARD, SILENT, DEVICE_DISCOVERED
    }

    void deviceDetected(AbstractDeviceConnection deviceConnection);

    /**
     * @param deviceConnection the lost connection, null when the port had none
     */
    void deviceConnectionLost(AbstractDeviceConnection deviceConnection);

    void cableStateChanged(String portPath, boolean removed);

    void connectionStateChanged(AbstractDeviceConnection deviceConnection, STATE_HINT hint);

    void error(AbstractDeviceConnection.CommunicationExceptionEvent event, AbstractDeviceConnection deviceConnection);

    void data(AbstractDeviceConnection.DataReceivedEvent event, AbstractDeviceConnection deviceConnection);

    void message(String message, Object... args);
}
