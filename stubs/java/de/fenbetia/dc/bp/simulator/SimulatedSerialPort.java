/*
 * Stand-in for the USB serial cable with a Mobil-O-Graph ABPM recorder attached (no real device or
 * cable is available here). JSerialPortDiscovery offers this port instead of the machine's ports
 * when the system property device.simulator is true. Its description and path pass the cable
 * approval without asking the user (the description can be changed). Every write is one command
 * for the SimulatedAbpmDevice; the reply is delivered in chunks to the data listener from a
 * separate thread, as jSerialComm does, provided the port is open and runs at the device's speed.
 */
package de.fenbetia.dc.bp.simulator;

import de.fenbetia.dc.commons.internal.ISerialPort;
import de.fenbetia.dc.commons.tools.DaemonThreads;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

public class SimulatedSerialPort implements ISerialPort {

    private static final int CHUNK = 64;
    private static final SimulatedSerialPort INSTANCE = new SimulatedSerialPort(new SimulatedAbpmDevice());

    @Getter
    private final SimulatedAbpmDevice device;
    /**
     * The USB product string; the default needs no approval by the user, "FT231X USB UART" does.
     */
    @Getter
    @Setter
    private volatile String portDescription = "IEM DEVICE 04041346102375";
    private final ExecutorService events = Executors.newSingleThreadExecutor(DaemonThreads.factory("simulated-abpm"));
    private volatile boolean open;
    private volatile int baudRate = 9600;
    private volatile Consumer<byte[]> listener;

    public SimulatedSerialPort(SimulatedAbpmDevice device) {
        this.device = device;
    }

    /**
     * @return the simulated port of this JVM
     */
    public static SimulatedSerialPort get() {
        return INSTANCE;
    }

    @Override
    public String getSystemPortPath() {
        return "/dev/cu.usbserial-SIM1";
    }

    @Override
    public boolean openPort() {
        open = device.isPlugged();
        return open;
    }

    @Override
    public boolean closePort() {
        open = false;
        return true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return true;
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                if (!open) {
                    throw new IOException("Port not open.");
                }
                byte[] command = Arrays.copyOfRange(bytes, offset, offset + length);
                int speed = baudRate;
                events.execute(() -> device.answer(command, speed, SimulatedSerialPort.this::deliver));
            }
        };
    }

    private void deliver(byte[] reply) {
        for (int i = 0; i < reply.length; i += CHUNK) {
            Consumer<byte[]> current = listener;
            if (!open || current == null) {
                return;
            }
            current.accept(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + CHUNK)));
        }
    }

    @Override
    public boolean addDataListener(Consumer<byte[]> listener) {
        this.listener = listener;
        return true;
    }

    @Override
    public void removeDataListener() {
        listener = null;
    }
}
