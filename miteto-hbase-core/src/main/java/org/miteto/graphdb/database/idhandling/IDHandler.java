package org.miteto.graphdb.database.idhandling;

import org.miteto.diskstorage.ReadBuffer;
import org.miteto.graphdb.idmanagement.EdgeLabelIDLength;

/**
 * Reads the relation type ids at the start of column qualifiers and inside edge row keys.
 */
public class IDHandler {

    private static final int STOP_BIT = 0x80;

    private static final int VALUE_BITS = 7;

    public static class RelationTypeParse {
        public final long typeId;

        public RelationTypeParse(long typeId) {
            this.typeId = typeId;
        }
    }

    /**
     * Reads a relation type id written as a variable-length positive long: seven bits a byte,
     * most significant first, the last byte marked by its high bit. Leaves the buffer just after it.
     */
    public static RelationTypeParse readRelationType(ReadBuffer in) {
        return new RelationTypeParse(readPositive(in));
    }

    /**
     * Reads an edge label id stored unsigned and big-endian in the given number of bytes.
     */
    public static RelationTypeParse readRelationType_v2(ReadBuffer in, EdgeLabelIDLength length) {
        long id = 0;
        for (int i = 0; i < length.getLength(); i++) {
            // Masking with 0xFF keeps negative bytes from sign-extending. Example: length 2 with
            // the bytes 0x01 0x02 gives 258.
            id = (id << Byte.SIZE) | (in.getByte() & 0xFF);
        }
        return new RelationTypeParse(id);
    }

    /**
     * Example: the bytes 0x01 0x85 give (1 << 7) | 5 = 133. The masks remove the sign extension of
     * getByte(). A missing stop byte reads on until BufferUnderflowException, and more than nine
     * bytes shift the high bits out of the long.
     */
    public static long readPositive(ReadBuffer in) {
        long value = 0;
        int b;
        do {
            b = in.getByte();
            value = (value << VALUE_BITS) | (b & (STOP_BIT - 1));
        } while ((b & STOP_BIT) == 0);
        return value;
    }
}
