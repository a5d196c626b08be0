/*
 * Adapter for a serial-port blood-pressure device. It declares the host platforms it supports,
 * supplies serial-port discovery, and creates a watch for each port that produces device
 * connections. Its device operations cover settings, measurements, clock, patient and license
 * keys, protocol and extra data. Each one takes the inherited active connection and hands a driver
 * call to that connection's exec or execAsync method with the STANDARD state hint, returning an
 * RxJava Single, Completable or Flowable. init checks the platform, and shutdown closes every
 * connection in the inherited map.
 */
package de.fenbetia.dc.bp;

import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.AbpmDeviceJobConfiguration;
import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.bp.internal.ActivePortWatch;
import de.fenbetia.dc.bp.internal.DeviceConnectionFactory;
import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.bp.internal.JSerialPortDiscovery;
import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.dc.commons.api.domain.RecordingEvent;
import de.fenbetia.dc.commons.api.exception.NoDevicePresentException;
import de.fenbetia.dc.commons.internal.AbstractDeviceAdapter;
import de.fenbetia.dc.commons.internal.IActivePortWatch;
import de.fenbetia.dc.commons.internal.IPortDiscovery;
import de.fenbetia.dc.commons.internal.ISerialPort;
import de.fenbetia.dc.commons.internal.PlatformSupport;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class IEMBPV1Adapter extends AbstractDeviceAdapter<ISerialPort, IEMBPV1Adapter, IEMMobDeviceConnection> {

    private static final String ADAPTER_DEVICE_TYPE = "IEM BP";
    /**
     * The value getKey returns; public so other code can name this adapter without an instance.
     */
    public static final String KEY = "iem.bp.v1";

    /**
     * Not final, so setDeviceConnectionFactory can replace it; each watch receives the factory
     * current when newPortWatch runs, so a replacement affects only watches created afterwards.
     */
    private DeviceConnectionFactory deviceConnectionFactory = new DeviceConnectionFactory();
    private final IPortDiscovery<ISerialPort> portDiscovery = new JSerialPortDiscovery();

    public IEMBPV1Adapter(final IDeviceAndCableListener deviceAndCableListener,
        final IConnectionApprovalHandler connectionApprovalHandler) {
        super(deviceAndCableListener, connectionApprovalHandler);
        // These three OS and architecture pairs are the ones recorded; init passes them to
        // assertPlatform, which declares UnsupportedPlatformException.
        this.platformSupport.addPlatformSupport(PlatformSupport.OS.WINDOWS, PlatformSupport.ARCH.AMDx86);
        this.platformSupport.addPlatformSupport(PlatformSupport.OS.MAC, PlatformSupport.ARCH.MACx86);
        this.platformSupport.addPlatformSupport(PlatformSupport.OS.MAC, PlatformSupport.ARCH.AARCH64);
    }

    @Override
    public void init() throws PlatformSupport.UnsupportedPlatformException {
        platformSupport.assertPlatform();
    }

    protected void setDeviceConnectionFactory(final DeviceConnectionFactory deviceConnectionFactory) {
        this.deviceConnectionFactory = deviceConnectionFactory;
    }

    @Override
    public IActivePortWatch<IEMMobDeviceConnection> newPortWatch(final ISerialPort port) {
        // Each port gets a new watch built from the factory and this adapter.
        return new ActivePortWatch(port, deviceConnectionFactory, this);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public IPortDiscovery<ISerialPort> portDiscovery() {
        return portDiscovery;
    }

    @Override
    public Single<AbpmDeviceInformation> readSettings() {
        // The lambda uses this captured connection, not whatever connection is active when the
        // lambda finally runs.
        final IEMMobDeviceConnection connection = getActiveConnection();
        return connection.execAsyncSingle(
            () -> {
                return connection.getDriver().readSettings(connection);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    public Flowable<RecordingEvent> readMeasurements() {
        final IEMMobDeviceConnection connection = getActiveConnection();
        // exec is called immediately when readMeasurements is called, and its result is discarded.
        // Only afterwards is the measurement read handed to execAsyncFlowable, so the baud-rate
        // switch is issued before the reading is set up.
        connection.exec(
            () -> {
                return connection.getDriver().switchBaudRate(connection);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
        return connection.execAsyncFlowable(
            () -> {
                return connection.getDriver().readMeasurements(connection);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    public Completable setTimeAndDate(final LocalDateTime newTimeAndDate) {
        final IEMMobDeviceConnection connection = getActiveConnection();
        return connection.execAsyncCompletable(
            () -> {
                return connection.getDriver().setTimeAndDate(connection, newTimeAndDate);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    /**
     * The same driver call that prepare makes as its second step, here on its own.
     */
    public Completable writePatientKey(final String patientKey) {
        final IEMMobDeviceConnection connection = getActiveConnection();
        return connection.execAsyncCompletable(
            () -> {
                return connection.getDriver().writePatientKey(connection, patientKey);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);

    }

    /**
     * Delegates to the driver's writeLicense; resetLicense below is the matching driver reset.
     */
    public Completable writeLicenseKey(final String licenseKey) {
        final IEMMobDeviceConnection connection = getActiveConnection();
        return connection.execAsyncCompletable(
            () -> {
                return connection.getDriver().writeLicense(connection, licenseKey);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    public Completable resetLicense() {
        final IEMMobDeviceConnection connection = getActiveConnection();
        return connection.execAsyncCompletable(
            () -> {
                return connection.getDriver().resetLicense(connection);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    public Completable clearDevice() {
        final IEMMobDeviceConnection connection = getActiveConnection();
        return connection.execAsyncCompletable(
            () -> {
                return connection.getDriver().clearDevice(connection);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    public Completable writeAdditionalData(final byte[] data) {
        final IEMMobDeviceConnection connection = getActiveConnection();
        return connection.execAsyncCompletable(
            () -> {
                return connection.getDriver().writeAdditionalData(connection, data);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    public Single<Byte[]> readAdditionalData() {
        final IEMMobDeviceConnection connection = getActiveConnection();
        // ArrayUtils.toObject boxes the driver's byte[] into Byte[], because a Single carries
        // objects, not primitive arrays.
        return connection.execAsyncSingle(
            () ->
                ArrayUtils.toObject(connection.getDriver().readAdditionalData(connection)),
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    public Completable writeProtocol(final Protocol protocol) {
        final IEMMobDeviceConnection connection = getActiveConnection();
        return connection.execAsyncCompletable(
            () -> {
                return connection.getDriver().writeProtocol(connection, protocol);
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

    /**
     * Closes every active BP connection and clears the connection map.
     */
    @Override
    public void shutdown() {
        final List<IEMMobDeviceConnection> connectionsToClose;
        // A snapshot is taken under the lock so the close() calls below run without holding it.
        synchronized (connections) {
            connectionsToClose = new ArrayList<>(connections.values());
        }
        logger.info("BP adapter shutdown: closing {} active connection(s).", connectionsToClose.size());
        for (final IEMMobDeviceConnection conn : connectionsToClose) {
            try {
                conn.close();
            } catch (final RuntimeException e) {
                logger.warn("Failed to close BP connection on {}: {}",
                    conn.getPort().getSystemPath(), e.getMessage());
            }
        }
        // Runs whatever the close results were, so afterwards the adapter holds no connections and
        // no active connection.
        connections.clear();
        connection = null;
        logger.info("BP adapter shutdown complete.");
    }

    @Override
    public <T extends DeviceJobConfiguration> Completable prepare(T configuration) throws NoDevicePresentException {
        // Unlike the other operations, this one checks for a missing device and throws with the
        // device-type label before queuing any work.
        var connection = getActiveConnection();
        if (connection == null) {
            throw new NoDevicePresentException(ADAPTER_DEVICE_TYPE);
        }
        return connection.execAsyncCompletable(
            () -> {
                // The cast to AbpmDeviceJobConfiguration happens inside the lambda, so a different
                // configuration type fails wherever that lambda is run, not when prepare is
                // called.
                connection.getDriver().writeProtocol(connection, ((AbpmDeviceJobConfiguration) configuration).getProtocol());
                // The protocol is written first, then the configuration's identifier as patient
                // key. If writeProtocol throws, this line is skipped, and the driver's return
                // values are ignored in favour of true.
                connection.getDriver().writePatientKey(connection, configuration.getIdentifier());
                return true; // success
            },
            IDeviceAndCableListener.STATE_HINT.STANDARD);
    }

}
