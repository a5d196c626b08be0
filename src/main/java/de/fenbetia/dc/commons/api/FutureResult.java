/*
 * A future of a device operation. get hands a CommunicationException of the operation to the
 * caller as it is instead of wrapping it into an ExecutionException.
 */
package de.fenbetia.dc.commons.api;

import de.fenbetia.dc.commons.api.exception.CommunicationException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps a CompletableFuture and passes cancel, isCancelled and isDone straight through; only the
 * two get methods differ. On failure, they search the cause chain of the ExecutionException and
 * throw the first CommunicationException found, however deep, so callers can catch it directly.
 * Any other failure still arrives as the original ExecutionException.
 */
public class FutureResult<T> implements Future<T> {

    private final CompletableFuture<T> future;

    private FutureResult(CompletableFuture<T> future) {
        this.future = future;
    }

    public static <T> FutureResult<T> wrap(CompletableFuture<T> future) {
        return new FutureResult<>(future);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw unwrap(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            return future.get(timeout, unit);
        } catch (ExecutionException e) {
            throw unwrap(e);
        }
    }

    /**
     * A CommunicationException that is found is thrown here rather than returned, which needs no
     * throws clause because it is unchecked. If none is on the chain, e is returned for the caller
     * to throw. For a CompletionException wrapping a CommunicationException, the loop steps twice
     * and throws the latter.
     */
    private static ExecutionException unwrap(ExecutionException e) {
        Throwable cause = e.getCause();
        while (cause != null && !(cause instanceof CommunicationException)) {
            cause = cause.getCause();
        }
        if (cause != null) {
            throw (CommunicationException) cause;
        }
        return e;
    }
}
