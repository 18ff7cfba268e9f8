package com.huawei.pv.inverterapp.wifi.protocol;

/**
 * Cyclic sequence number generator
 *
 */
public class SequenceGenerator {
    private int sequenceNumber = 1;

    private SequenceGenerator() {
    }

    /**
     * get sequence instance
     *
     * @return sequence instance
     */
    public static SequenceGenerator getInstance() {
        return InstanceHolder.sequenceInstance;
    }

    /**
     * serial number generated
     *
     * @return next serial number
     */
    public int nextSequence() {
        // Yields 1 through 999, then 0, then starts again at 1. There is no synchronization, so
        // callers sharing the instance across threads must serialize calls.
        if (sequenceNumber > 1000) {
            sequenceNumber = 1;
        }
        final int result = sequenceNumber % 1000;
        sequenceNumber++;
        return result;
    }

    /**
     * Holds the singleton instance.
     */
    private static final class InstanceHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization creates the instance exactly once.
         */
        public static final SequenceGenerator sequenceInstance = new SequenceGenerator();
    }
}
