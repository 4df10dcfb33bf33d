package org.miteto.diskstorage;

/**
 * Sequential big-endian reads over bytes, each read starting where the previous one ended.
 */
public interface ReadBuffer {

    byte getByte();

    short getShort();

    char getChar();

    int getInt();

    long getLong();

    /**
     * Returns the next length bytes and moves past them.
     */
    byte[] getBytes(int length);
}
