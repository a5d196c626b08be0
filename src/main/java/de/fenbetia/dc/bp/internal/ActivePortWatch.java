/*
 * Watches one serial port for a device: it first tries a silent sync under a lock, then does a
 * full connect that reads the device data and binds a profile and driver. The base watch drives it
 * through touchAndConnect and touch. These share the synced flag kept here with the connected flag
 * and deviceConnection of the base class. touchAndConnect calls execSync and, when a sync succeeds
 * on a port that is not connected, calls connect; connect runs connectAction and then
 * mapProfileAndDriver. connectionLost replaces the connection for the same physical port, and stop
 * clears synced.
 */
package de.fenbetia.dc.bp.internal;

import de.fenbetia.dc.bp.IEMBPV1Adapter;
import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.internal.builder.DriverBuilder;
import de.fenbetia.dc.bp.internal.driver.BaudRateSupport;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.dc.commons.api.driver.IDiscoveryDriver;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.AbstractActivePortWatch;
import de.fenbetia.dc.commons.internal.ISerialPort;
import de.fenbetia.dc.commons.internal.SerialDeviceConnection;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Checks for new devices.
 *
 */
public class ActivePortWatch
    extends AbstractActivePortWatch<ISerialPort, IEMBPV1Adapter, IEMMobDeviceConnection> {

    /**
     * getInstance already runs init, so calling init again here rebuilds the basic profile and
     * puts the known profiles into the map again.
     */
    private DeviceProfileProvider deviceProfileProvider = DeviceProfileProvider.getInstance().init();
    /**
     * Handles sync, silent sync, beeps and the reading of common info, separately from the device
     * driver that mapProfileAndDriver binds later.
     */
    private IDiscoveryDriver discoveryDriver = new DriverBuilder().buildDiscovery();
    private IEMBPV1Adapter adapter;
    private DeviceConnectionFactory deviceConnectionFactory;
    /**
     * True after the last silent sync succeeded. It is cleared by stop, by connectionLost and by
     * any exception in touchAndConnect, and it is the value execSync returns when no sync could
     * run.
     */
    private boolean synced;

    /**
     *
     * Port watch for all ports, recognizing new devices.
     *
     * @param port
     *            the physical port
     * @param deviceConnectionFactory
     *            the device connection factory
     * @param adapter
     *            to the BPV1
     */
    public ActivePortWatch(ISerialPort port, DeviceConnectionFactory deviceConnectionFactory,
                IEMBPV1Adapter adapter) {
        super();
        this.adapter = adapter;
        this.deviceConnectionFactory = deviceConnectionFactory;
        // connectionLost repeats this create-and-register pair when it replaces the connection.
        this.deviceConnection = deviceConnectionFactory.create(port, adapter);
        adapter.registerListener(deviceConnection);
    }

    /**
     * Runs on the connection via execAsync in this order: sync, report synced to the adapter, one
     * beep, read common info. The returned true is the response that connect waits for.
     */
    private boolean connectAction(AbstractDeviceInformation deviceInformation) {
        discoveryDriver.sync(deviceConnection);
        LOGGER.info("Device found.");
        adapter.message("dc.device.synced");
        discoveryDriver.beep(deviceConnection);
        discoveryDriver.readCommonInfo(deviceConnection);
        LOGGER.info("Device {} {} connected.", deviceInformation.getSerialNumber(),
                    deviceInformation.getFirmwareVersion());
        return true;
    }

    /**
     * Looks up the profile by the firmware number now held in the information object and binds
     * that profile's driver to the connection. An unsupported device gives a warning, an adapter
     * message and two beeps, against the single beep of a good connect; false makes connect skip
     * deviceDetected.
     */
    private boolean mapProfileAndDriver(AbpmDeviceInformation deviceInformation) {
        try {
            deviceInformation.setProfile(deviceProfileProvider.get(deviceInformation));
            deviceConnection.setDriver(deviceInformation.getProfile().getDeviceDriver());
            return true;
        } catch (DeviceProfileProvider.UnsupportedDeviceException e) {
            LOGGER.warn("Unsupported device detected: firmware: {} serialnumber: {}",
                        deviceInformation.getFirmwareVersion(), deviceInformation.getSerialNumber());
            LOGGER.trace(e.getMessage(), e);
            adapter.message("dc.unsupported.device.detected", deviceInformation.getSerialNumber(),
                            deviceInformation.getFirmwareVersion());
            discoveryDriver.beep(deviceConnection);
            discoveryDriver.beep(deviceConnection);
            return false;
        }
    }

    /**
     * The basic profile is set first so the device can be addressed before its type is known. The
     * connect action is then awaited for at most connectTimeout seconds, and only then is the real
     * profile mapped. Any exception, a timeout included, gives false; the finally block always
     * sends connectionChanged with STANDARD.
     */
    private boolean connect() {
        try {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            // initialize a connect
            AbpmDeviceInformation deviceInformation = deviceConnection.getDeviceInformation();
            deviceInformation.setProfile(deviceProfileProvider.getBasic());
            deviceConnection.setDeviceInformation(deviceInformation);

            // sync and read common infos
            deviceConnection.execAsync(() -> connectAction(deviceInformation),
                                       IDeviceAndCableListener.STATE_HINT.DEVICE_DISCOVERED)
                        .getResponse().get(connectTimeout, TimeUnit.SECONDS);

            // now the device type is known, switch profile and driver
            if (!mapProfileAndDriver(deviceInformation)) {
                return false;
            }

            stopWatch.stop();
            LOGGER.debug("Connected device {} on port {} in {} ms.",
                         deviceConnection.getDeviceInformation().getSerialNumber(),
                         deviceConnection.getPort().getPhysicalPort().getSystemPortPath(),
                         stopWatch.getTime(TimeUnit.MILLISECONDS));
            // Called only after the profile and driver are bound.
            adapter.deviceDetected(deviceConnection);
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        } finally {
            adapter.connectionChanged(deviceConnection,
                                      IDeviceAndCableListener.STATE_HINT.STANDARD);
        }
    }

    /**
     * With synced cleared, touchAndConnect cannot connect again until a new silent sync succeeds.
     */
    @Override
    public void stop() {
        super.stop();
        this.synced = false;
    }

    /**
     * Publishes CONNECTION_LOST on the old connection, disconnects, and reports the port path to
     * the adapter. It then removes the old data listener and creates a new connection on the same
     * physical port, which is read from the old connection before the field is replaced.
     */
    @Override
    protected void connectionLost() {
        // reset to default device connection
        LOGGER.info("{}: Connection to device {} lost.", deviceConnection.getPort()
                                                                         .getPhysicalPort()
                                                                         .getPortDescription(),
                    deviceConnection.getDeviceInformation().getSerialNumber());
        deviceConnection.publishException(new CommunicationException(CommunicationException.ERROR.CONNECTION_LOST,
                                                                     "Connection to device on port " + deviceConnection.getPort().getSystemPath() +
                                                                     " lost."), null);
        this.synced = false;
        disconnect();
        adapter.deviceConnectionLost(deviceConnection.getPort().getPhysicalPort()
                                                     .getSystemPortPath());
        LOGGER.debug("Resetting device connection on port {}", deviceConnection.getPort()
                                                                               .getPhysicalPort()
                                                                               .getPortDescription());

        // clear the data listers from the port
        deviceConnection.getPort().getPhysicalPort().removeDataListener();
        // clear physical and logical port - new device connection
        this.deviceConnection = deviceConnectionFactory.create(deviceConnection.getPort()
                                                                               .getPhysicalPort(),
                                                               adapter);
        adapter.registerListener(deviceConnection);
    }

    /**
     * Liveness check for a connected device: a busy connection counts as alive without any
     * traffic, otherwise execTouch decides, and any exception gives false.
     */
    @Override
    protected boolean touch() {
        try {
            LOGGER.debug("{}: Try to sync", this.deviceConnection.getPort().getSystemPath());

            if (this.deviceConnection.busy()) {
                LOGGER.debug("Connection busy. Aborting check.");
                // we are connected, but busy, so keep the flag
                return true;
            }

            return execTouch();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            LOGGER.trace(e.getMessage(), e);
            return false;
        }
    }

    private boolean execTouch() {
        LOGGER.debug("Touch connection.");
        try {
            return deviceConnection.exec(() -> discoveryDriver.syncSilent(deviceConnection),
                                         IDeviceAndCableListener.STATE_HINT.SILENT);
        } catch (CommunicationException e) {
            // DEVICE_BUSY counts as alive, matching the busy check in touch; every other
            // CommunicationException gives false.
            if (e.getCode() == CommunicationException.ERROR.DEVICE_BUSY) {
                // we are connected, but busy, so keep the flag
                return true;
            }
            LOGGER.debug(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Syncs silently and connects to a newly synced device.
     */
    @Override
    protected boolean touchAndConnect() {
        try {
            LOGGER.debug("{}: Try to sync", this.deviceConnection.getPort().getSystemPath());

            // Returns true even when connected is false, and leaves synced unchanged.
            if (this.deviceConnection.busy()) {
                LOGGER.debug("Connection busy. Aborting check.");
                // we are connected, but busy, so keep the flag
                return true;
            }
            // The current flag is passed in so that a call that gets no lock keeps the last
            // result; for example, synced true with the lock held elsewhere stays true.
            synced = execSync(synced);
            LOGGER.debug("Sync succeeded {}", synced);
            // connect runs only when a sync succeeds while not connected; once connected, further
            // syncs only refresh synced.
            if (synced && !connected) {
                // do a real connect
                connected = connect();
            }
        } catch (Exception e) {
            LOGGER.debug("No device connection on port {} available", deviceConnection.getPort()
                                                                                      .getPhysicalPort()
                                                                                      .getSystemPortPath());
            LOGGER.trace(e.getMessage(), e);
            // Resetting both flags makes the next call start again with a silent sync.
            connected = false;
            synced = false;
        }
        return connected;
    }

    /**
     * The lock is requested with timeout 0 under an owner ID that is unique to each call, so a
     * busy lock returns syncState unchanged at once. A CommunicationException switches to
     * BaudRateSupport.toggle, whose result becomes the state. Close and unlock run only if this
     * call got the lock, and a failing close does not prevent the unlock.
     */
    private boolean execSync(Boolean syncState) {
        boolean gotLock = false;
        String ownerID = this.getClass().getSimpleName() + "_" + UUID.randomUUID();
        try {
            gotLock = deviceConnection.requestLock(ownerID, 0);
            if (gotLock && deviceConnection.open(IDeviceAndCableListener.STATE_HINT.SILENT)) {
                LOGGER.debug("Sync silent without connection started");
                syncState = discoveryDriver.syncSilent(deviceConnection);
                LOGGER.debug("Sync silent without connection finished");
            }
        } catch (CommunicationException e) {
            LOGGER.debug(e.getMessage(), e);
            // retry the sync with the other baud rate
            syncState = BaudRateSupport.get().toggle(
                (SerialDeviceConnection<IEMBPV1Adapter, AbpmDeviceInformation>) deviceConnection,
                discoveryDriver);
        } finally {
            LOGGER.debug("Sync silent without connection closing");
            if (gotLock) {
                try {
                    deviceConnection.close();
                } catch (Exception e) {
                    LOGGER.debug(e.getMessage(), e);
                }
                LOGGER.debug("Sync silent without connection unlocking");
                deviceConnection.unlock(ownerID);
                LOGGER.debug("Sync silent without connection unlocked");
            }
        }
        return syncState;
    }
}
