/*
 * ISerialPort on a jSerialComm port: 8 data bits, one stop bit, no parity; received bytes are
 * delivered from jSerialComm's event thread.
 */
package de.fenbetia.dc.bp.internal;

import de.fenbetia.dc.commons.internal.ISerialPort;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.OutputStream;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Lombok's generated constructor takes the jSerialComm port, and every method passes straight
 * through to it, so open, close and speed results are jSerialComm's own booleans.
 */
@RequiredArgsConstructor
public class JSerialPort implements ISerialPort {

    private final SerialPort port;

    @Override
    public String getPortDescription() {
        return port.getPortDescription();
    }

    @Override
    public String getSystemPortPath() {
        return port.getSystemPortPath();
    }

    @Override
    public boolean openPort() {
        return port.openPort();
    }

    @Override
    public boolean closePort() {
        return port.closePort();
    }

    @Override
    public boolean isOpen() {
        return port.isOpen();
    }

    @Override
    public boolean setBaudRate(int baudRate) {
        // jSerialComm sets speed and frame format in one call, so each speed change also
        // re-applies the same frame format.
        return port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
    }

    @Override
    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    @Override
    public boolean addDataListener(Consumer<byte[]> listener) {
        return port.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                // Only the data-received event is requested, so serialEvent fires just for
                // incoming bytes and getReceivedData holds the bytes of that event.
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                // The consumer gets the bytes in the chunks jSerialComm delivers them, not split
                // by reply, so the receiver must assemble replies itself.
                listener.accept(event.getReceivedData());
            }
        });
    }

    @Override
    public void removeDataListener() {
        // Takes no argument and removes whatever listener the port has, so it pairs with the
        // single listener registered in addDataListener.
        port.removeDataListener();
    }
}
