/*
 * A serial port as the device layer uses it. Received bytes go to the one data listener, which
 * stays registered across closePort and openPort until removeDataListener.
 */
package de.fenbetia.dc.commons.internal;

import java.io.OutputStream;
import java.util.function.Consumer;

public interface ISerialPort extends IPhysicalPort {

    boolean openPort();

    boolean closePort();

    boolean isOpen();

    boolean setBaudRate(int baudRate);

    OutputStream getOutputStream();

    boolean addDataListener(Consumer<byte[]> listener);

    void removeDataListener();
}
