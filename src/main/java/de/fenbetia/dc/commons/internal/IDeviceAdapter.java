/*
 * The contract for a device-type adapter. It supplies port discovery and approval and creates one
 * port watch per approved port. It also receives detection, cable and connection-loss
 * notifications and exposes the connections it holds. Reading settings and preparing a job are
 * offered as a lazy RxJava Single and Completable. init may reject an unsupported platform, and
 * shutdown does nothing unless it is overridden.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;
import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.dc.commons.api.exception.NoDevicePresentException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.Collection;
import java.util.Map;

public interface IDeviceAdapter<P extends IPhysicalPort, A extends IDeviceAdapter, C extends AbstractDeviceConnection<P, A, ? extends AbstractDeviceInformation>> {

  /**
   * Execute customizable service setup.
   *
   * @throws PlatformSupport.UnsupportedPlatformException if the current platform is not supported
   */
  void init() throws PlatformSupport.UnsupportedPlatformException;

  Collection<PlatformSupport.Platform> supportedPlatforms();

  String getKey();

  void deviceDetected(C connection);

  IPortDiscovery<P> portDiscovery();

  /**
   * DeviceDetectionService calls this with removed=true for ports that discovery reports as gone,
   * and with false when it starts watching a new port.
   */
  void cableStateChanged(String portPath, boolean removed);

  boolean approve(IConnectionApprovalHandler.ConnectionDescriptor connectionDescriptor);

  /**
   * DeviceDetectionService calls this only after approve returned true for the port, and then runs
   * the returned watch on its executor.
   */
  IActivePortWatch<C> newPortWatch(P port);

  void deviceConnectionLost(String portId);

  void message(String message, Object... args);

  Map<String, C> getConnections();

  C getActiveConnection();

  boolean platformSupported();

  Single<? extends AbstractDeviceInformation> readSettings() throws NoDevicePresentException;

  <T extends DeviceJobConfiguration> Completable prepare(T configuration) throws NoDevicePresentException;

  /**
   * Perform shutdown and cleanup.
   */
  default void shutdown() {
    // do nothing by default.
  }

}
