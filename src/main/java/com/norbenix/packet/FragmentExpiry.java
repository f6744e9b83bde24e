/*
 * Discards a datagram whose reassembly is unfinished. IpLayer.receive schedules it when a
 * datagram's first fragment arrives, and it deletes that identifier's entry from the shared
 * IpLayer.fragments table.
 */
package com.norbenix.packet;

/**
 * Timer task that removes the in-progress fragment buffer for a given
 * IP identifier after the reassembly timeout expires (60 s).
 */
final class FragmentExpiry implements Runnable {

    /** The IP identifier whose fragments should be discarded. */
    private final Integer key;

    /**
     * Creates a new expiry handler for the given message sequence number.
     *
     * @param key The IP identification value used as the fragment map key.
     */
    FragmentExpiry(Integer key) {
        this.key = key;
    }

    /**
     * Removes the fragment buffer associated with this message sequence.
     * Called by the scheduler 60 seconds after the first fragment arrives.
     */
    @Override
    public void run() {
        // Removing an absent key does nothing, so this is harmless when reassembly has already
        // finished.
        IpLayer.fragments.remove(key);
    }
}
