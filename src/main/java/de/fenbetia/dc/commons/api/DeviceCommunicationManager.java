/*
 * Holds the adapters an application registers, keyed by each adapter's own key, and a device
 * detection service that receives this manager as its adapter repository. Detection is started and
 * stopped explicitly, and a failed stop is reported through StopDeviceDetectionFailedException.
 * shutdown stops detection first and then shuts down every adapter. It logs failures instead of
 * propagating them, so one failing adapter does not keep the rest from shutting down.
 */
package de.fenbetia.dc.commons.api;

import de.fenbetia.dc.commons.api.exception.StopDeviceDetectionFailedException;
import de.fenbetia.dc.commons.internal.DeviceDetectionService;
import de.fenbetia.dc.commons.internal.IDeviceAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance entrypoint for applications not injecting anything. It holds
 * the registered adapters and the device detection service.
 * 
 */
public class DeviceCommunicationManager implements IDeviceAdapterRepository {

   protected Logger logger = LoggerFactory.getLogger(getClass());

   /**
    * A concurrent map, so registration and iteration during shutdown may overlap. The HashMap
    * argument only supplies empty starting content.
    */
   private Map<String, IDeviceAdapter> adapters = new ConcurrentHashMap<>(new HashMap<>());

   /**
    * Receives this manager while it is still being constructed.
    */
   protected DeviceDetectionService deviceDetectionService = new DeviceDetectionService(this);



   /**
    * 
    * @param adapter an adapter to be registered under its key.
    */
   public void register(IDeviceAdapter adapter) {
      // A second adapter with the same key replaces the first. A null key or adapter fails,
      // because ConcurrentHashMap rejects nulls.
      adapters.put(adapter.getKey(), adapter);
   }

   public void startDeviceAutoDetectionService() {
      deviceDetectionService.start();
   }

   public void stopDeviceAutoDetectionService() throws StopDeviceDetectionFailedException {
      if (!deviceDetectionService.stop()) {
         throw new StopDeviceDetectionFailedException();
      }
   }

   /**
    * Shuts down the whole device management layer: Stops device autodetection and
    * instructs all registered adapters to shutdown.
    * <p>
    * Should be triggered when an application using {@link DeviceCommunicationManager}
    * quits.
    */
   public void shutdown() {
      logger.info("Device communication shutdown initiated.");
      try {
         // A failed stop is logged, and shutdown continues with the adapters.
         stopDeviceAutoDetectionService();
      } catch (StopDeviceDetectionFailedException e) {
         logger.warn("Device detection did not stop cleanly: {}", e.getMessage());
      }
      for (IDeviceAdapter adapter : adapters.values()) {
         try {
            logger.debug("Shutting down adapter: {}", adapter.getKey());
            adapter.shutdown();
         } catch (RuntimeException e) {
            logger.warn("Shutdown of adapter {} failed: {}", adapter.getKey(), e.getMessage());
         }
      }
      logger.info("Device communication shutdown complete.");
   }

   /**
    * Gives access to all registered adapters, keyed by adapter key.
    * 
    * @return an unmodifiable view of the registered adapters
    */
   @Override
   public Map<String, IDeviceAdapter> getAdapters() {
      // A live read-only view: later registrations show up in it, and writes through it throw
      // UnsupportedOperationException.
      return Collections.unmodifiableMap(adapters);
   }

}
