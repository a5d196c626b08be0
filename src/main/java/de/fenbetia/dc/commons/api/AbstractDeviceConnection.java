/*
 * Base class for one device connection. It owns a listener dispatcher and a transaction manager,
 * and passes every public listener call and lock call to one of them. Operations given to exec and
 * the execAsync variants run while the connection's single-permit lock is held. The manager calls
 * open before each granted operation and finalizeExecution after it, so subclasses supply those
 * two steps plus createDeviceInformation. Activity timestamps let wait4exec pace commands, and
 * contextMap collects device values that the manager attaches to failures.
 */
package de.fenbetia.dc.commons.api;

import de.fenbetia.dc.commons.api.driver.Operation;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceAdapter;
import de.fenbetia.dc.commons.internal.IPhysicalPort;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the abstract base class for device connections. It dispatches
 * listener events and runs operations under an exclusive connection lock.
 */
public abstract class AbstractDeviceConnection<P extends IPhysicalPort, 
      A extends IDeviceAdapter, 
      I extends AbstractDeviceInformation 
> {

   private final static Logger LOGGER = LoggerFactory.getLogger(AbstractDeviceConnection.class);
   public final static String CTX_FIRMWARE_VERSION = "firmwareVersion";
   public final static String CTX_ACCUMULATOR_VOLTAGE = "accumulatorVoltage";
   public final static String CTX_MEASUREMENT_COUNT = "measurementCount";
   public final static String CTX_DEVICE_TYPE = "deviceType";
   public final static String CTX_HARDWARE_VERSION = "hardwareVersion";

   /**
    * Generated once per instance, so two connections to the same port still get distinct
    * identifiers.
    */
   private final UUID uuid = UUID.randomUUID();
   /**
    * Dispatches the listener events of this connection.
    */
   private final ConnectionListenerSupport connectionListenerSupport = new ConnectionListenerSupport(this);

   /**
    * Must stay below connectionListenerSupport. Field initializers run in textual order, so moving
    * this line above it would hand a null dispatcher to the manager. The manager also receives
    * this before the subclass constructor has run.
    */
   private final ConnectionTransactionManager connectionTransactionManager = new ConnectionTransactionManager(connectionListenerSupport, this);
   /**
    * A port can identify equal devices.\n Normally a serial port must be unique, as same as a bus address, but often its not
    */
   protected Port<P> port;
   /**
    * Manages the instrument protocol
    */
   protected A adapter;
   /**
    * When the connection was established.
    */
   protected Instant connectedAt = Instant.now();
   /**
    * Read only by wait4exec; trackActivity writes lastActivity with Instant.now() instead.
    */
   private final Clock clock = Clock.systemUTC();
   /**
    * When a last communication action was triggered.
    */
   protected Instant lastActivity = Instant.now();
   /**
    * The interface type of the connection, for example RS232 or USB.
    */
   protected DeviceType.INTERFACE_TYPE connectionType;
   /**
    * Set during base-class construction, so createDeviceInformation runs before the subclass's
    * field initializers and constructor body, and implementations must not rely on subclass state.
    * setDeviceInformation can replace it later, and contextMap treats null as having no
    * information.
    */
   protected I deviceInformation = createDeviceInformation();

   /**
    * Create a Connection.
    *
    * @param connectionType
    * @param port Is the serial port or an equivalent identifiers and access to
    * serial port until the remote device is.
    * @param adapter Is the object that handles the communication to a device
    * instance with an identified version of the instrument protocol, also known
    * as firmware.
    */
   protected AbstractDeviceConnection(DeviceType.INTERFACE_TYPE connectionType, Port<P> port, A adapter) {
      super();
      this.connectionType = connectionType;
      this.port = port;
      this.adapter = adapter;
   }

   /**
    * A null result is allowed; contextMap then returns an empty map.
    */
   public abstract I createDeviceInformation();

   /**
    * Allows to be notified when new messages got available.
    *
    * @param listener to be added
    */
   public void addDataListener(DataReceivedListener listener) {
      connectionListenerSupport.addDataListener(listener);
   }

   /**
    * Allows to be notified when new messages got available.
    *
    * @param listener to be removed
    */
   public void removeDataListener(DataReceivedListener listener) {
      connectionListenerSupport.removeDataListener(listener);
   }

   /**
    * Error listeners get a CommunicationExceptionEvent from the transaction manager when an
    * operation fails, unless the operation ran with the SILENT hint.
    */
   public void addErrorListener(ErrorListener errorListener) {
      connectionListenerSupport.addErrorListeners(errorListener);
   }

   public void addJobListener(CommunicationJobListener listener) {
      connectionListenerSupport.addJobListener(listener);
   }

   public void addConnectionStateListener(ConnectionStateListener listener) {
      connectionListenerSupport.addConnectionStateListener(listener);
   }

   public void removeErrorListener(ErrorListener listener) {
      connectionListenerSupport.removeErrorListener(listener);
   }

   public void removeConnectionStateListener(ConnectionStateListener listener) {
      connectionListenerSupport.removeConnectionStateListener(listener);
   }

   public void removeJobListener(CommunicationJobListener listener) {
      connectionListenerSupport.removeJobListener(listener);
   }

   /**
    * Delivered asynchronously. START calls jobStarted, STOP calls jobFinished and ERROR calls
    * message on each job listener.
    */
   public void publishJobEvent(CommunicationJobListener.TYPE type, ICommunicationJob job) {
      connectionListenerSupport.publishJobEvent(type, job);
   }

   /**
    * Counterpart to requestLock; pass the same key that was given when the lock was requested.
    */
   public void unlock(String key) {
      connectionTransactionManager.release(key);
   }

   /**
    * @return True, while the connection lock is held.
    */
   public boolean busy() {
      // True while the single permit is taken, whether by requestLock or by an operation running
      // through exec or an execAsync method.
      return connectionTransactionManager.inTransaction();
   }

   /**
    * Waits until the minimum period since the last activity is reached.
    *
    * @param minPeriod the minimum period between consecutive commands
    */
   public void wait4exec(Duration minPeriod) {
      // Example: with minPeriod 100 ms and the last activity 30 ms ago, waiting is 70 ms and the
      // thread sleeps 70 ms. At 120 ms ago, waiting is negative and the method returns at once. It
      // does not update lastActivity, so callers use trackActivity after sending.
      Instant now = Instant.now(clock);
      Duration diff = Duration.between(lastActivity, now);
      Duration waiting = minPeriod.minus(diff);
      if (waiting.isPositive()) {
         try {
            LOGGER.trace("Consecutive commands are too close. Waiting {} ms", waiting.toMillis());
            Thread.sleep(waiting.toMillis());
         } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can see it. The method then
            // returns without waiting the remaining time.
            Thread.currentThread().interrupt();
            LOGGER.warn("Waiting for execution was interrupted", e);
         }
      }
   }

   /**
    * Lock the connection for exclusive access
    *
    * @param key for a exclusive lock, so only for a user of a connection.
    * @param timeOut the method blocks at most this many seconds.
    * @return True, when this user can access the device, false when it needs
    * another try.
    */
   public boolean requestLock(String key, int timeOut) {
      // Blocks for up to timeOut seconds. On interruption it returns false and sets the thread's
      // interrupt flag again.
      return connectionTransactionManager.tryAcquire(key, timeOut);
   }

   public void setDeviceInformation(I deviceInformation) {
      this.deviceInformation = deviceInformation;
   }

   /**
    * This uuid is a connection identifier, which is useful only during runtime
    * of a connection establishment.
    *
    * @return a normal string
    */
   public String getUuid() {
      return uuid.toString();
   }

   /**
    * @return Description to get access to an instrument connection
    */
   public Port<P> getPort() {
      return port;
   }

   public IDeviceAdapter getAdapter() {
      return adapter;
   }

   /**
    * @return When a connection was established.
    */
   public Instant getConnectedAt() {
      return connectedAt;
   }

   /**
    * @return When a previous action was done.
    */
   public Instant getLastActivity() {
      return lastActivity;
   }

   /**
    * Leave a trace about the current time when communication was done.
    */
   public void trackActivity() {
      // wait4exec measures the required pause from this value.
      lastActivity = Instant.now();
   }

   /**
    * Returns a state object at once. The operation runs under the lock on the shared transaction
    * pool, and its outcome is read from the state's response.
    */
   public <T> CommunicationState<T> execAsync(Callable<Object> operation, IDeviceAndCableListener.STATE_HINT hint) {
      return connectionTransactionManager.execAsync(operation, hint);
   }

   public <T> Single<T> execAsyncSingle(Callable<T> operation, IDeviceAndCableListener.STATE_HINT hint) {
      return connectionTransactionManager.execAsyncSingle(operation, hint);
   }

   public <T> Completable execAsyncCompletable(Callable<T> operation, IDeviceAndCableListener.STATE_HINT hint) {
      // Completes when the flowable from execAsync2Flowable completes and discards its value. An
      // error there becomes the completable's error.
      return Completable.fromPublisher(connectionTransactionManager.execAsync2Flowable(operation, hint));
   }

   /**
    * The lock is taken when the returned flowable is subscribed and released when it terminates or
    * is cancelled, so each subscription is a separate locked transaction.
    */
   public <T> Flowable<T> execAsyncFlowable(Callable<Flowable<T>> operation, IDeviceAndCableListener.STATE_HINT hint) {
      return connectionTransactionManager.execAsyncFlowable(operation, hint);
   }

   public <T> T exec(Callable<T> operation, IDeviceAndCableListener.STATE_HINT hint) {
      // Blocks the caller, waiting up to DEFAULT_CONNECTION_LOCK_TIMEOUT seconds for the lock. Any
      // failure comes back as a CommunicationException enriched with device information and
      // context.
      return connectionTransactionManager.exec(operation, hint, ConnectionTransactionManager.DEFAULT_CONNECTION_LOCK_TIMEOUT);
   }

   /**
    * The method must be called prior each communication block.
    */
   public abstract boolean open(IDeviceAndCableListener.STATE_HINT hint);

   /**
    * The method must be called after each final communication block.
    */
   protected abstract void finalizeExecution();

   public void publishEvent(String type, String property, Object data, Operation operation, long duration) {
      connectionListenerSupport.publishEvent(type, property, data, operation, duration);
   }

   public void publishException(CommunicationException e, ICommunicationJob job) {
      connectionListenerSupport.publishException(e, job);
   }

   public void publishConnectionStateChanged(IDeviceAndCableListener.STATE_HINT hint) {
      connectionListenerSupport.publishConnectionStateChanged(hint);
   }

   /**
    * @return the interface type of this connection.
    */
   public DeviceType.INTERFACE_TYPE getConnectionType() {
      return connectionType;
   }

   public I getDeviceInformation() {
      return deviceInformation;
   }

   /**
    * Returns a map of connection-level values (e.g. current firmware version,
    * accumulator voltage, ...) for enriching thrown exceptions with additional
    * context. Values that cannot be read are left out.
    */
   public Map<String, Object> contextMap() {
      // Always a fresh map, so callers may add entries without affecting the connection.
      Map<String, Object> m = new HashMap<>();

      // With no device information the result is empty rather than null.
      if (deviceInformation == null) {
         return m;
      }

      // Each value is read through putSafely, so one failing getter does not prevent the others
      // from being collected.
      putSafely(m, CTX_FIRMWARE_VERSION,    deviceInformation::getFirmwareVersion);
      putSafely(m, CTX_ACCUMULATOR_VOLTAGE, deviceInformation::getAccumulatorVoltage);
      putSafely(m, CTX_MEASUREMENT_COUNT,   deviceInformation::getMeasurementCount);

      // If any link in this chain is null, the resulting NullPointerException is swallowed by
      // putSafely and the device type is simply left out.
      putSafely(m, CTX_DEVICE_TYPE,         () -> deviceInformation.getProfile().getDeviceType().getName());
      return m;
   }
   
   /**
    * Stores the supplier's value under key only when it is non-null and no exception was thrown.
    * For example, a getter throwing IllegalStateException leaves m unchanged. Throwables that are
    * not Exceptions are not caught and propagate.
    */
   protected static void putSafely(Map<String, Object> m, String key, Supplier<?> s) {
      try {
         Object v = s.get();
         if (v != null) {
            m.put(key, v);
         }
      } catch (Exception e) {
         ; // intentionally empty. 
      }
   }



   public void setPort(P port) {
      // Wraps the raw port together with its system path. A null port fails here with
      // NullPointerException before the field is changed.
      this.port = new Port<>(port, port.getSystemPortPath());
   }

   /**
    * A port is a unique designation of an instrument access
    *
    * @param <T> the physical port is specific at the implementation.
    */
   public static class Port<T> {

      private T physicalPort;
      private String systemPath;

      /**
       * A description, which job can connect to a specific serial port. The
       * method is not specific, so it could be an IP-Address with port as
       * well.
       *
       * @param physicalPort is a per system unique port description, which must
       * be able to use by the communication layer, but not necessarily the device
       * protocol.
       */
      public Port(T physicalPort, String systemPath) {
         super();
         this.physicalPort = physicalPort;
         this.systemPath = systemPath;
      }

      /**
       * @return The natural object to access the port.
       */
      public T getPhysicalPort() {
         return physicalPort;
      }
      
      /**
       * The path supplied by getSystemPortPath when the port is set through setPort.
       */
      public String getSystemPath() {
         return systemPath;
      }
   }

   /**
    * Called on the listener executor's thread, not on the thread that published the data.
    */
   public interface DataReceivedListener {
      void data(DataReceivedEvent event, AbstractDeviceConnection connection);
   }

   /**
    * Called on the listener thread after a failed operation, with the job the exception carried,
    * or null when a non-communication exception was wrapped.
    */
   public interface ErrorListener {
      void error(CommunicationExceptionEvent event, AbstractDeviceConnection connection);
   }

   /**
    * Called when a transaction has taken the lock, before open, and again when a granted
    * transaction ends, each time with the hint passed to that operation.
    */
   public interface ConnectionStateListener {
      void connectionStateChanged(AbstractDeviceConnection connection, IDeviceAndCableListener.STATE_HINT hint);
   }

   /**
    * Allow to be notified when a new job is send over the connection.
    */
   public interface CommunicationJobListener {

      /**
       * Chooses which listener method publishJobEvent calls.
       */
      enum TYPE {
         START,
         STOP,
         ERROR
      }

      void jobStarted(ICommunicationJob job);

      /**
       * Receives ERROR events.
       */
      void message(ICommunicationJob job);

      void jobFinished(ICommunicationJob job);
   }


   /**
    * Event carrying data received over the connection.
    */
   public static class DataReceivedEvent {

      private String type;
      private String property;
      private Object data;
      private Operation operation;
      private long duration;

      public DataReceivedEvent(String type, String property, Object data, Operation operation,
            long duration) {
         this.type = type;
         this.property = property;
         this.data = data;
         this.operation = operation;
         this.duration = duration;
      }

      public String getType() {
         return type;
      }

      public String getProperty() {
         return property;
      }

      public Object getData() {
         return data;
      }

      public Operation getOperation() {
         return operation;
      }

      public long getDuration() {
         return duration;
      }
   }

   public static class CommunicationExceptionEvent {

      /**
       * Null when the failure was not already a CommunicationException and had to be wrapped.
       */
      private ICommunicationJob job;
      private CommunicationException exception;

      public CommunicationExceptionEvent(ICommunicationJob job, CommunicationException exception) {
         this.job = job;
         this.exception = exception;
      }

      public ICommunicationJob getJob() {
         return job;
      }

      public CommunicationException getException() {
         return exception;
      }
   }

}
