/*
 * The hash keys a device with encrypted commands hands out with GENERATE_HASH. Every signed command
 * takes the next unused key; when all are used the store is empty and a new set is fetched.
 */
package de.fenbetia.dc.bp.domain;

public class HashStore {

    private byte[] keys = new byte[0];
    private int currentHashIndex;

    public synchronized void fill(byte[] keys) {
        this.keys = keys.clone();
        currentHashIndex = 0;
    }

    public synchronized boolean empty() {
        return currentHashIndex >= keys.length;
    }

    /**
     * @return index of the next key to be used
     */
    public synchronized int getCurrentHashIndex() {
        return currentHashIndex;
    }

    /**
     * Takes the next key.
     *
     * @return its index; the key is {@link #key(int)}
     */
    public synchronized int next() {
        if (empty()) {
            throw new IllegalStateException("No hash left.");
        }
        return currentHashIndex++;
    }

    public synchronized int key(int index) {
        return keys[index] & 0xFF;
    }
}
