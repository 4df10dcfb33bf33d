/*
 * Reads a byte array through a wrapping ByteBuffer, so every value is big-endian and each read
 * moves one shared position forward.
 */
package org.miteto.diskstorage.util;

import java.nio.ByteBuffer;

import org.miteto.diskstorage.ReadBuffer;

/**
 * A {@link ReadBuffer} over a byte array, reading from its start.
 */
public class ReadArrayBuffer implements ReadBuffer {

    private final ByteBuffer buffer;

    public ReadArrayBuffer(byte[] array) {
        this.buffer = ByteBuffer.wrap(array);
    }

    @Override
    public byte getByte() {
        return buffer.get();
    }

    @Override
    public short getShort() {
        return buffer.getShort();
    }

    @Override
    public char getChar() {
        return buffer.getChar();
    }

    @Override
    public int getInt() {
        return buffer.getInt();
    }

    @Override
    public long getLong() {
        return buffer.getLong();
    }

    @Override
    public byte[] getBytes(int length) {
        // Asking for more bytes than remain throws BufferUnderflowException; a negative length
        // fails when the array is made.
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }
}
