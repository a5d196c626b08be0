/*
 * A background service that repeatedly discovers ports across all registered device adapters and
 * starts a port-watch thread for each newly approved port. start() submits run() to a cached pool
 * of daemon threads. run() tries the discovery lock about once a second and calls discover(),
 * which asks each adapter for its current and removed ports, creates watches for approved ports
 * that are not yet watched, and stops watches whose ports are gone. portWatches maps each port
 * system path to its watch and is shared by discover() and stop().
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.AbstractDeviceConnection;
import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;
import de.fenbetia.dc.commons.api.IDeviceAdapterRepository;
import de.fenbetia.dc.commons.tools.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.stream.Streams;
import org.slf4j.Logger;

public class DeviceDetectionService implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDetectionService.class);
  private static final int NEW_DEVICE_SCAN_INTERVAL = 1000; // milliseconds
  public static final int SHUT_DOWN_TIMEOUT = 3;
  /**
   * run only uses tryLock, so a round whose lock is held is skipped, and the loop simply sleeps
   * until the next one.
   */
  private final Lock discoveryLock = new ReentrantLock();
  /**
   * The cached pool creates threads as needed, so the detection loop and each port watch run on
   * their own threads. Because they are daemon threads, they do not keep the JVM alive.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool(namedDaemonThreadFactory());
  private volatile boolean stopped = false;
  private volatile boolean running = false;

  public Map<String, IActivePortWatch> getPortWatches() {
    return portWatches;
  }

  private Map<String, IActivePortWatch> portWatches = new HashMap<>();
  private IDeviceAdapterRepository communicationRepository;

  public DeviceDetectionService(IDeviceAdapterRepository communicationRepository) {
    this.communicationRepository = communicationRepository;
  }

  public void start() {
    LOGGER.info("Starting device detection (availableProcessors={}, commonPoolParallelism={}).", Runtime.getRuntime().availableProcessors(), ForkJoinPool.getCommonPoolParallelism());
    executor.submit(this);
  }

  private static ThreadFactory namedDaemonThreadFactory() {
    // The counter is local to this factory, so threads are named dc-device-detection-1, -2 and so
    // on in creation order.
    AtomicInteger counter = new AtomicInteger(1);
    return runnable -> {
      Thread thread = new Thread(runnable, "dc-device-detection-" + counter.getAndIncrement());
      thread.setDaemon(true);
      return thread;
    };
  }

  public boolean isRunning() {
    return running;
  }

  public boolean stop() {
    stopped = true;
    synchronized (this) {
      portWatches.values().forEach(IActivePortWatch::stop);
    }
    // Compares a nanoTime difference with zero instead of comparing absolute times, which stays
    // correct if nanoTime overflows. With a 3 s timeout and 50 ms polls, this means roughly 60
    // checks at most.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(SHUT_DOWN_TIMEOUT);
    while (running && System.nanoTime() - deadline < 0) {
      try {
        TimeUnit.MILLISECONDS.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        log(e);
        // On interruption it gives up at once and returns false, while the stopped flag stays set.
        return false;
      }
    }
    // If the deadline passes, the service reports failure, though the loop may still exit later
    // when its current sleep ends.
    if (running) {
      log(new TimeoutException("Detection loop did not stop within " + SHUT_DOWN_TIMEOUT + "s"));
      return false;
    }
    return true;
  }

  private void log(Exception e) {
    LOGGER.trace(e.getMessage(), e);
    LOGGER.info("Shutdown of DeviceDetectionService failed: {}", e.getMessage());
  }

  private void scan(IDeviceAdapter facade, IPhysicalPort port, Set<String> portKeys,
                    List<AbstractDeviceConnection> connections) {
    port.log(LOGGER);
    // Every seen port is recorded, approved or not, so that only watched ports missing from this
    // round are stopped in discover.
    portKeys.add(port.getSystemPortPath());
    // Ports that are already watched are skipped without asking for approval again.
    if (portWatches.containsKey(port.getSystemPortPath())) {
      LOGGER.trace("Port {} already under watch.", port.getSystemPortPath());
    } else if (facade.approve(
        new IConnectionApprovalHandler.ConnectionDescriptor<>(port.getPortDescription(), port.getSystemPortPath(), port))) {
      LOGGER.debug("Connection to {} approved.", port.getSystemPortPath());
      IActivePortWatch portWatch = facade.newPortWatch(port);
      LOGGER.debug("Port watch for port {} created.", port.getSystemPortPath());
      // The connection is collected and the watch registered before its thread starts, and the
      // cable is reported as present (removed=false) first.
      connections.add(portWatch.getDeviceConnection());
      portWatches.put(port.getSystemPortPath(), portWatch);
      facade.cableStateChanged(port.getSystemPortPath(), false);
      executor.submit(portWatch);
      LOGGER.debug("Port watch for port {} started.", port.getSystemPortPath());

    } else {
      LOGGER.debug("Port {} {} does not match requirements.", port.getPortDescription(), port.getSystemPortPath());
    }
  }

  /**
   * Starts a scan for devices on all ports that are registered and approved by the approval handler.
   *
   * @return list of all new device connections from all adapters
   */
  public synchronized List<AbstractDeviceConnection> discover() {
    List<AbstractDeviceConnection> connections = new ArrayList<>();
    Set<String> portKeys = new HashSet<>();

    // Each adapter is handled in its own try, so one failing adapter is logged and the others are
    // still scanned. The failing adapter's ports never reach portKeys, though, so their watches
    // are stopped below.
    Streams.of(communicationRepository.getAdapters().values().iterator()).forEach(adapter -> {
      try {
        LOGGER.debug("Scanning for {} devices.", adapter.getKey());
        IPortDiscovery<IPhysicalPort> discovery = adapter.portDiscovery();
        IPortDiscovery.DiscoveryResult<IPhysicalPort> discoveryResult = discovery.discover();
        // Removed ports are reported with removed=true before the current ports are scanned.
        discoveryResult.getRemovedPorts().forEach(portPath -> adapter.cableStateChanged(portPath, true));
        discoveryResult.getPorts().forEach(port -> scan(adapter, port, portKeys, connections));
      } catch (Throwable t) {
        LOGGER.error(t.getMessage(), t);
      }
    });
    // The keys are copied first so that entries can be removed from portWatches while iterating.
    List<String> watches = new ArrayList<>(portWatches.keySet());
    watches.forEach(watchedPort -> {
      if (!portKeys.contains(watchedPort)) {
        LOGGER.debug("Removing watch on port {} and stop threat.", watchedPort);
        IActivePortWatch watch = portWatches.remove(watchedPort);
        watch.stop();
        LOGGER.debug("Removing watch on port {} and stop threat done.", watchedPort);
      }
    });
    // Holds only the connections of watches created during this call, so it is empty when nothing
    // new was approved.
    return connections;
  }

  @Override
  public void run() {
    running = true;
    while (!stopped) {
      // When the lock is not granted, tryDiscovery does nothing, but the sleep below still spaces
      // out the rounds.
      boolean granted = discoveryLock.tryLock();
      try {
        LOGGER.trace("Searching for IEM devices");
        tryDiscovery(granted);
        TimeUnit.MILLISECONDS.sleep(NEW_DEVICE_SCAN_INTERVAL);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        LOGGER.debug(e.getMessage(), e);
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    // Cleared only after the loop exits; stop() polls this flag to learn that shutdown is
    // complete.
    running = false;
  }

  private void tryDiscovery(boolean granted) {
    if (granted) {
      try {
        discover();
      } finally {
        discoveryLock.unlock();
      }
    }
  }
}
