/*
 * One lock guards the list and the count of blocked takers: both add methods wake every waiter,
 * take blocks until an item arrives, and dequeue polls without blocking.
 */
package com.norbenix.util;

import java.util.LinkedList;

/**
 * Thread-safe FIFO of packets between a producer and a writer thread.
 */
public final class PacketQueue {
    private final LinkedList<Object> items = new LinkedList<Object>();
    private int waiters = 0;

    public final synchronized void add(Object item) {
        items.addLast(item);
        notifyAll();
    }

    /** Puts the item at index, 0 being the head. */
    public final synchronized void add(int index, Object item) {
        // Index 0 puts an item ahead of everything already queued.
        items.add(index, item);
        notifyAll();
    }

    /** Waits for the next item; null when the waiting thread is interrupted. */
    public final synchronized Object take() {
        waiters++;
        try {
            // The check loops because notifyAll wakes all takers and only one of them gets each
            // item.
            while (items.isEmpty()) {
                wait();
            }
            return items.removeFirst();
        } catch (InterruptedException e) {
            // The interrupt ends the wait with null; by then the thread's interrupt status has
            // been cleared.
            return null;
        } finally {
            waiters--;
        }
    }

    /** The next item, or null when there is none. */
    public final synchronized Object dequeue() {
        return items.isEmpty() ? null : items.removeFirst();
    }

    public final synchronized boolean isWaiting() {
        return waiters > 0;
    }

    public final synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public final synchronized int size() {
        return items.size();
    }

    public final synchronized void clear() {
        items.clear();
    }
}
