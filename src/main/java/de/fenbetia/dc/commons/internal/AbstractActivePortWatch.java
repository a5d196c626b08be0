/*
 * The base for a Runnable that watches one port's device connection on its own thread and polls
 * every heartBeatInterval milliseconds. While connected, it calls touch() and reports
 * connectionLost() when the probe fails. While disconnected, and only if the connection is not
 * busy, it calls touchAndConnect(). Subclasses implement the probes and decide when connected
 * becomes true. stop() ends the loop after the current sleep and reports a live connection as
 * lost.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.tools.LoggerFactory;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class AbstractActivePortWatch<P extends IPhysicalPort, A extends IDeviceAdapter, C extends AbstractDeviceConnection<P, A, ? extends AbstractDeviceInformation>>
    implements IActivePortWatch<C> {

  protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

  protected int heartBeatInterval = 1000;
  protected int connectTimeout = 8;
  protected C deviceConnection;
  /**
   * Nothing in this class sets connected to true; only disconnect, stop's loop exit and subclasses
   * change it.
   */
  protected volatile boolean stopped, connected;

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public C getDeviceConnection() {
    return deviceConnection;
  }

  protected final void disconnect() {
    connected = false;
  }

  @Override
  public void stop() {
    stopped = true;
    // A connection that is live when stop is called is reported through connectionLost right away
    // instead of waiting for the loop to end.
    if (connected) {
      connectionLost();
    }
  }

  protected abstract void connectionLost();

  @Override
  public void run() {
    while (!stopped) {
      LOGGER.trace("PortWatch for port {} started.", deviceConnection.getPort().getSystemPath());

      if (connected) {
        if (!touch()) {
          connectionLost();
        }
      }
      else if (!deviceConnection.busy()) {
        touchAndConnect();
      }

      try {
        TimeUnit.MILLISECONDS.sleep(heartBeatInterval);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        LOGGER.debug(e.getMessage(), e);
        stop();
      }
    }
    // When the loop ends, connected is cleared without calling connectionLost. stop() has already
    // made that call if the watch was connected.
    connected = false;
  }

  protected abstract boolean touch();

  protected abstract boolean touchAndConnect();

}
