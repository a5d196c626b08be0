/*
 * Fans out each connection event to the registered listeners of the matching kind. Listeners are
 * kept in synchronized lists. Each call is submitted as its own task to a per-instance executor
 * with at most one thread and an unbounded queue. As a result, publishers never block on listener
 * code, and listener calls run one after another in submission order. The worker is a daemon
 * thread that exits after 30 idle seconds, and a new one starts when work arrives.
 */
package de.fenbetia.dc.commons.api;

import de.fenbetia.dc.commons.api.driver.Operation;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.tools.DaemonThreads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A class to dispatch event listener calls in a connection and shall represent
 * a coherent listener context for each connection
 */
public class ConnectionListenerSupport {


   protected List<AbstractDeviceConnection.DataReceivedListener> dataListeners   = Collections.synchronizedList(new ArrayList<>());
   protected List<AbstractDeviceConnection.ErrorListener>        errorListeners   = Collections.synchronizedList(new ArrayList<>());
   protected List<AbstractDeviceConnection.ConnectionStateListener> connectionStateListeners = Collections.synchronizedList(new ArrayList<>());
   protected List<AbstractDeviceConnection.CommunicationJobListener> jobListeners   = Collections.synchronizedList(new ArrayList<>());
   private final AbstractDeviceConnection connection;
   /**
    * With a core size of 0 and an unbounded queue, tasks are queued rather than rejected and the
    * single worker is created on demand. The maximum size of 1 keeps listener calls serialized.
    */
   private final ExecutorService listenerExecutor =
         new ThreadPoolExecutor(0, 1,
                                30, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<>(),
                                DaemonThreads.factory("dc-listener"));

   public ConnectionListenerSupport(AbstractDeviceConnection connection) {
      this.connection = connection;
   }

   public void publishJobEvent(AbstractDeviceConnection.CommunicationJobListener.TYPE type, ICommunicationJob job) {
      // One task per listener. An exception thrown by a listener completes that task's future
      // exceptionally. Because the future is not kept, the exception reaches neither the publisher
      // nor the other listeners.
      new ArrayList<>(jobListeners).stream().forEach(l -> CompletableFuture.runAsync(() -> {
         switch (type) {
            case STOP:
               l.jobFinished(job);
               break;
            case ERROR:
               l.message(job);
               break;
            case START:
               l.jobStarted(job);
               break;
         }
      }, listenerExecutor));

   }

   /**
    * Calls the data listeners which were added previously, asynchronously on
    * the listener executor.
    *
    * @param type the event type
    * @param property the property the data belongs to
    * @param data or null
    * @param operation the operation the data belongs to
    * @param duration the duration of the operation
    *
    * @see #addDataListener(de.fenbetia.dc.commons.api.AbstractDeviceConnection.DataReceivedListener)
    */
   public void publishEvent(String type, String property, Object data, Operation operation,
                            long duration) {
      // One event object is shared by every data listener.
      AbstractDeviceConnection.DataReceivedEvent dre = new AbstractDeviceConnection.DataReceivedEvent(type, property, data, operation, duration);

      new ArrayList<>(dataListeners).stream().forEach(listener -> CompletableFuture.runAsync(() -> listener.data(dre, connection), listenerExecutor));
   }

   public void publishException(CommunicationException e, ICommunicationJob job) {
      AbstractDeviceConnection.CommunicationExceptionEvent event = new AbstractDeviceConnection.CommunicationExceptionEvent(job, e);
      new ArrayList<>(errorListeners).stream().forEach(l -> CompletableFuture.runAsync(() -> l.error(event, connection), listenerExecutor));
   }

   public void publishConnectionStateChanged(IDeviceAndCableListener.STATE_HINT hint) {
      // Each listener receives the connection given to the constructor together with the hint.
      new ArrayList<>(connectionStateListeners).stream().forEach(l -> CompletableFuture.runAsync(() -> l.connectionStateChanged(connection, hint), listenerExecutor));
   }

   public void addDataListener(AbstractDeviceConnection.DataReceivedListener listener) {
      // Adding the same listener twice registers it twice, so it is called twice per event. Remove
      // takes out one occurrence.
      dataListeners.add(listener);
   }

   public boolean removeDataListener(AbstractDeviceConnection.DataReceivedListener listener) {
      // False when the listener was not registered.
      return dataListeners.remove(listener);
   }

   public void addErrorListeners(AbstractDeviceConnection.ErrorListener errorListener) {
      errorListeners.add(errorListener);
   }

   public void addJobListener(AbstractDeviceConnection.CommunicationJobListener listener) {
      jobListeners.add(listener);
   }

   public void addConnectionStateListener(AbstractDeviceConnection.ConnectionStateListener listener) {
      connectionStateListeners.add(listener);
   }

   public boolean removeErrorListener(AbstractDeviceConnection.ErrorListener listener) {
      return errorListeners.remove(listener);
   }

   public boolean removeConnectionStateListener(AbstractDeviceConnection.ConnectionStateListener listener) {
      return connectionStateListeners.remove(listener);
   }

   public boolean removeJobListener(AbstractDeviceConnection.CommunicationJobListener listener) {
      return jobListeners.remove(listener);
   }

}
