package org.miteto.diskstorage.util;

import org.miteto.diskstorage.ReadBuffer;

/**
 * Bytes that are read through a {@link ReadBuffer}.
 */
public class StaticArrayBuffer {

    private final byte[] array;

    /**
     * The array is not copied, and each asReadBuffer() call starts a new reader at position 0.
     */
    public StaticArrayBuffer(byte[] array) {
        this.array = array;
    }

    /**
     * @return a buffer reading this array from its start
     */
    public ReadBuffer asReadBuffer() {
        return new ReadArrayBuffer(array);
    }
}
