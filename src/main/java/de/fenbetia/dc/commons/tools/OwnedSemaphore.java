/*
 * A semaphore whose permits are held by named owners. Only an owner that holds a permit can give
 * it back; releasing under any other name does nothing.
 */
package de.fenbetia.dc.commons.tools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class OwnedSemaphore {

    private final Semaphore semaphore;
    private final ConcurrentHashMap<String, Integer> holds = new ConcurrentHashMap<>();

    public OwnedSemaphore(int permits) {
        semaphore = new Semaphore(permits);
    }

    public boolean tryAcquire(String owner, long timeout, TimeUnit unit) throws InterruptedException {
        if (semaphore.tryAcquire(timeout, unit)) {
            holds.merge(owner, 1, Integer::sum);
            return true;
        }
        return false;
    }

    public void release(String owner) {
        boolean[] held = new boolean[1];
        holds.computeIfPresent(owner, (k, n) -> {
            held[0] = true;
            if (n > 1) {
                return n - 1;
            }
            return null;
        });
        if (held[0]) {
            semaphore.release();
        }
    }

    public int availablePermits() {
        return semaphore.availablePermits();
    }
}
