/*
 * Serializes all operations on one connection through a single-permit semaphore owned by a key.
 * Every transaction follows the same order: acquire the lock or fail with a
 * CommunicationException, publish a state change, open, run the operation, and release the lock.
 * If the lock was granted, it then publishes again and calls finalizeExecution. Failures become
 * CommunicationExceptions enriched with device information and context, and are published to error
 * listeners unless the hint is SILENT. The blocking, future-based and reactive entry points all
 * funnel into exec or the same prepare and clean-up steps.
 */
package de.fenbetia.dc.commons.api;

import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.tools.DaemonThreads;
import de.fenbetia.dc.commons.tools.OwnedSemaphore;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class manages the lock of the connection and run tasks
 * in an "atomic" way
 */
public class ConnectionTransactionManager {
   /**
    * In seconds, as passed to tryAcquire.
    */
   public final static int DEFAULT_CONNECTION_LOCK_TIMEOUT = 5;
   private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionTransactionManager.class);
   /**
    * Static, so its cached daemon threads are shared by all connections. Threads are created as
    * needed and idle ones are reused.
    */
   private static final ExecutorService TRANSACTION_POOL = Executors.newCachedThreadPool(
         DaemonThreads.factory("dc-transaction"));
   private final ConnectionListenerSupport connectionListenerSupport;

   private final AbstractDeviceConnection connection;

   public ConnectionTransactionManager(ConnectionListenerSupport connectionListenerSupport,
                                       AbstractDeviceConnection connection) {
      this.connectionListenerSupport = connectionListenerSupport;
      this.connection = connection;
   }

   /**
    * Exclusive lock on the connection, held while an operation is executed.
    */
   protected final OwnedSemaphore portInUse = new OwnedSemaphore(1);

   @SuppressWarnings("unchecked")
   public <T> CommunicationState<T> execAsync(Callable<Object> operation,
                                         IDeviceAndCableListener.STATE_HINT hint) {
      // A raw type so the untyped exec result can be stored; hence the unchecked suppression.
      CommunicationState state = new CommunicationState(connection);

      // exec runs on TRANSACTION_POOL, so the caller returns immediately and the wait for the lock
      // happens on a pool thread.
      state.setResponse(FutureResult.wrap(CompletableFuture.supplyAsync(() -> exec(operation, hint,
                                                                                   DEFAULT_CONNECTION_LOCK_TIMEOUT),
                                                                        TRANSACTION_POOL)
                                                           .exceptionally(e -> {
                                                              /*
                                                               We have to catch the exception from
                                                               exec() for logging purposes only.
                                                               we know, it will be thrown when awaiting
                                                               the Future anyway.
                                                               */
                                                              LOGGER.error("Exception: ", e);
                                                              if (e instanceof Exception) throw (RuntimeException) e;
                                                              else return null;
                                                           })));
      return state;
   }



   protected <T> Flowable<T> execAsync2Flowable(Callable<T> operation,
                                                IDeviceAndCableListener.STATE_HINT hint) {
      return Flowable.fromCallable(() -> exec(operation, hint, DEFAULT_CONNECTION_LOCK_TIMEOUT))
                     .doOnError(e -> {
                        LOGGER.error("Exception within execAsyncFlowable: ", e);
                        if (e instanceof Exception) throw (Exception) e;
                     });
   }

   public <T> Single<T> execAsyncSingle(Callable<T> operation, IDeviceAndCableListener.STATE_HINT hint) {
      // Emits the single value of execAsync2Flowable, or its error.
      return execAsync2Flowable(operation, hint).firstOrError();
   }

   public <T> Flowable<T> execAsyncFlowable(Callable<Flowable<T>> operation,
                                            IDeviceAndCableListener.STATE_HINT hint) {
      return Flowable.defer(() -> {
         // A fresh owner key per subscription, so concurrent subscriptions never share a lock key.
         final String ownerID = getClass().getSimpleName() + "_execAsyncFlowable_" + UUID.randomUUID().toString();
         // Runs inside defer, so the lock is taken at subscription time on the single scheduler,
         // not when this method is called. A refused lock becomes the flowable's error.
         boolean granted = false;
         Flowable<T> inner;
         try {
            granted = prepareTransaction(ownerID, DEFAULT_CONNECTION_LOCK_TIMEOUT, hint);
            inner = operation.call();
         } catch (Exception e) {
            cleanUpTransaction(operation.toString(), ownerID);
            if (granted) {
               finalizeGrantedTransaction(hint);
            }
            throw e;
         }
         return inner
                         .doOnError(error -> {
                            // Enriches the failure and publishes it to error listeners according
                            // to the hint.
                            throw handleException(error, hint);
                         })
                         .doFinally(() -> {
                            // Runs on completion, error or cancellation. It always finalizes,
                            // because the inner flowable can only exist after prepareTransaction
                            // succeeded.
                            cleanUpTransaction(operation.toString(), ownerID);
                            finalizeGrantedTransaction(hint);
                         });
      }).subscribeOn(Schedulers.single());
   }

   public <T> T exec(Callable<T> operation, IDeviceAndCableListener.STATE_HINT hint, int lockTimeout) {
      // Stays false if prepareTransaction throws, whether from a refused lock or from open, so
      // finalizeGrantedTransaction then does not run.
      boolean granted = false;
      String ownerID = getClass().getSimpleName() + "_exec_" + UUID.randomUUID();
      try {
         granted = prepareTransaction(ownerID, lockTimeout, hint);
         LOGGER.debug("Execute operation: {}", operation);
         T result = operation.call();
         LOGGER.debug("Execute operation finished: {}", operation);
         return result;
      } catch (Exception e) {
         // Every exception, including a refused lock, leaves this method as a
         // CommunicationException.
         throw handleException(e, hint);
      } finally {
         // Runs on every path and releases the permit under this call's own key.
         cleanUpTransaction(operation.toString(), ownerID);
         if (granted) {
            finalizeGrantedTransaction(hint);
         }
      }
   }

   private boolean prepareTransaction(String ownerID,
                                      int lockTimeout,
                                      IDeviceAndCableListener.STATE_HINT hint) {
      boolean granted = tryAcquire(ownerID, lockTimeout);
      if (!granted) {
         throw new CommunicationException(CommunicationException.ERROR.COMMUNICATION_GENERAL_ERROR,
                                          "Could not acquire lock for connection. Aborting.");
      }
      // Listeners learn of the transaction before open is called, using the caller's hint.
      connectionListenerSupport.publishConnectionStateChanged(hint);
      connection.open(hint);
      // Always true when reached; failures leave by exception.
      return granted;
   }

   private CommunicationException handleException(Throwable e, IDeviceAndCableListener.STATE_HINT hint) {
      // Try to enrich the exception and publish it
      if (e instanceof CommunicationException) {
         CommunicationException ce = (CommunicationException) e;
         enrichWithDeviceInformation(ce);
         // SILENT suppresses only the publishing; the exception is still returned for the caller
         // to throw.
         if (!(hint == IDeviceAndCableListener.STATE_HINT.SILENT)) {
            connectionListenerSupport.publishException(ce, ce.getJob());
         }
         return ce;
      } else {
         // Wrap any other exception into a CommunicationException
         CommunicationException communicationException =
               new CommunicationException(CommunicationException.ERROR.GENERAL_UNKNOWN_ERROR,
                                          e.getMessage(), e);
         enrichWithDeviceInformation(communicationException);
         if (!(hint == IDeviceAndCableListener.STATE_HINT.SILENT)) {
            // A wrapped exception has no job, so listeners get null.
            connectionListenerSupport.publishException(communicationException, null);
         }
         return communicationException;
      }
   }

   /**
    * Each enrichment step is tried on its own, so a failing device-information lookup still allows
    * the context map to be attached.
    */
   private void enrichWithDeviceInformation(CommunicationException ce) {
      // A failed attempt to enrich the exception with device information
      // shall not cause another exception. Thus catch it.
      try {
         ce.withDeviceInformation(connection.getDeviceInformation());
      } catch (Exception ex) {
         LOGGER.debug("Could not enrich exception with device information.", ex);
      }

      try {
         ce.withContext(connection.contextMap());
      } catch (Exception ex) {
         LOGGER.debug("Could not enrich exception with device context map.", ex);
      }
   }

   private void cleanUpTransaction(String operation, String ownerID) {
      LOGGER.debug("Execute operation finally: {}", operation);
      LOGGER.debug("Cleaning up: {}", operation);
      release(ownerID);
   }

   private void finalizeGrantedTransaction(IDeviceAndCableListener.STATE_HINT hint) {
      connectionListenerSupport.publishConnectionStateChanged(hint);
      // State listeners are notified before finalizeExecution runs.
      connection.finalizeExecution();
   }

   /**
    * @return True, when actual a non finished command is send over the connection,
    * so that another atomic block could wait for completion
    */
   public boolean inTransaction() {
      // The semaphore has one permit, so zero available means a holder exists.
      return portInUse.availablePermits() == 0;
   }

   public void release(String connectionKey) {
      portInUse.release(connectionKey);
   }

   public boolean tryAcquire(String connectionKey, int timeOutSeconds) {
      try {
         return portInUse.tryAcquire(connectionKey, timeOutSeconds, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         // Interruption is reported as false with the interrupt flag restored, so exec turns it
         // into the refused-lock CommunicationException.
         LOGGER.error("Thread interrupted.");
         Thread.currentThread().interrupt();
      }
      return false;
   }


}
