/*
 * A semaphore whose permits are held by named owners. Only an owner that holds a permit can give
 * it back; releasing under any other name does nothing.
 */
package de.fenbetia.dc.commons.tools;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class OwnedSemaphore {

    private final Semaphore semaphore;
    private final Set<String> owners = ConcurrentHashMap.newKeySet();

    public OwnedSemaphore(int permits) {
        semaphore = new Semaphore(permits);
    }

    public boolean tryAcquire(String owner, long timeout, TimeUnit unit) throws InterruptedException {
        if (semaphore.tryAcquire(timeout, unit)) {
            owners.add(owner);
            return true;
        }
        return false;
    }

    public void release(String owner) {
        if (owners.remove(owner)) {
            semaphore.release();
        }
    }

    public int availablePermits() {
        return semaphore.availablePermits();
    }
}
