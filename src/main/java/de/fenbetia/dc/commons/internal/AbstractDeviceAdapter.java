/*
 * The common base for device adapters. It keeps every detected connection keyed by its port system
 * path, treats the most recently detected one as active, and forwards device, cable,
 * connection-state, error, data and message events to a single IDeviceAndCableListener. Approval
 * is delegated to the IConnectionApprovalHandler, platform checks go to PlatformSupport, and a
 * configurable temp directory is available to subclasses. deviceDetected adds a connection and
 * makes it active, while deviceConnectionLost removes it and clears the active slot when it was
 * that instance.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceAdapter<P extends IPhysicalPort, A extends IDeviceAdapter, C extends AbstractDeviceConnection<P, A, ? extends AbstractDeviceInformation>>
    implements IDeviceAdapter<P, A, C> {
  protected Logger logger = LoggerFactory.getLogger(getClass());
  protected IDeviceAndCableListener deviceAndCableListener;
  protected IConnectionApprovalHandler connectionApprovalHandler;
  /**
   * The map is synchronized because detection and port-watch threads add and remove entries.
   * getConnections returns a read-only view, so readers see later changes.
   */
  protected Map<String, C> connections = Collections.synchronizedMap(new HashMap<>());
  protected C connection;
  protected PlatformSupport platformSupport = new PlatformSupport();
  /**
   * Defaults to the JVM's java.io.tmpdir until tmpDir(Path) is called.
   */
  private Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"));

  protected AbstractDeviceAdapter(IDeviceAndCableListener deviceAndCableListener,
                                  IConnectionApprovalHandler connectionApprovalHandler) {
    this.deviceAndCableListener = deviceAndCableListener;
    this.connectionApprovalHandler = connectionApprovalHandler;
  }

  @Override
  public Map<String, C> getConnections() {
    return Collections.unmodifiableMap(connections);
  }

  @Override
  public C getActiveConnection() {
    return connection;
  }

  @Override
  public void deviceDetected(C connection) {
    // A second detection on the same path replaces the earlier entry and also becomes the active
    // connection.
    connections.put(connection.getPort().getSystemPath(), connection);
    this.connection = connection;
    deviceAndCableListener.deviceDetected(connection);
  }

  @Override
  public boolean platformSupported() {
    try {
      platformSupport.assertPlatform();
    } catch (PlatformSupport.UnsupportedPlatformException e) {
      logger.error(e.getMessage(), e);
      return false;
    }
    return true;
  }

  @Override
  public Collection<PlatformSupport.Platform> supportedPlatforms() {
    return platformSupport.supportedPlatforms().values();
  }

  public void registerListener(C connection) {
    // Each lambda passes its arguments unchanged to the shared listener, so every registered
    // connection reports to the same place.
    connection.addConnectionStateListener((c, d) -> deviceAndCableListener.connectionStateChanged(c, d));
    connection.addErrorListener((m, c) -> deviceAndCableListener.error(m, c));
    connection.addDataListener((m, c) -> deviceAndCableListener.data(m, c));
  }

  public void connectionChanged(C connection, IDeviceAndCableListener.STATE_HINT hint) {
    this.deviceAndCableListener.connectionStateChanged(connection, hint);
  }

  @Override
  public void cableStateChanged(String portPath, boolean removed) {
    this.deviceAndCableListener.cableStateChanged(portPath, removed);
  }

  @Override
  public void deviceConnectionLost(String portId) {
    // For an unknown portId, removed is null and the listener still receives that null.
    AbstractDeviceConnection removed = connections.remove(portId);
    deviceAndCableListener.deviceConnectionLost(removed);
    // The check compares identity, so the active connection is cleared only when it is the exact
    // instance that was removed.
    if (removed == connection) {
      connection = null;
    }
  }

  @Override
  public void message(String message, Object... args) {
    deviceAndCableListener.message(message, args);
  }

  @Override
  public boolean approve(IConnectionApprovalHandler.ConnectionDescriptor connectionDescriptor) {
    return connectionApprovalHandler.approve(connectionDescriptor);
  }

  /**
   * Configures the directory to use as tmp folder on the local system
   *
   * @param tmpDir folder to use for tmp usage
   * @return this
   */
  public A tmpDir(Path tmpDir) {
    this.tmpDir = Objects.requireNonNull(tmpDir, "tmpDir must not be null");
    // The unchecked cast assumes A is the concrete subclass, which lets configuration calls be
    // chained.
    return (A) this;
  }

  protected Path getTmpDir() {
    return tmpDir;
  }
}
