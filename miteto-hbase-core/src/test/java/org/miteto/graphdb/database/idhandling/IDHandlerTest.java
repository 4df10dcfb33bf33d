/*
 * Checks how relation type ids are read from a buffer in two key layouts, and how IDManager tells
 * system relation type ids from user ones by their kind bits. Reads are checked both for the id
 * they return and for where they leave the buffer.
 */
package org.miteto.graphdb.database.idhandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.util.ReadArrayBuffer;
import org.miteto.diskstorage.util.StaticArrayBuffer;
import org.miteto.graphdb.idmanagement.EdgeLabelIDLength;
import org.miteto.graphdb.idmanagement.IDManager;
import org.miteto.graphdb.types.system.BaseKey;

public class IDHandlerTest {

    @Test
    public void readRelationTypeReadsMultiByteIdAndStopsAfterIt() {
        // 300 = 2 << 7 | 44: the last byte carries the stop bit
        ReadBuffer in = new StaticArrayBuffer(new byte[] {0x02, (byte) (0x80 | 44), 0x55}).asReadBuffer();
        assertEquals(300, IDHandler.readRelationType(in).typeId);
        // The byte after the id must still be unread, so the reader consumes exactly the id's two
        // bytes.
        assertEquals(0x55, in.getByte());
    }

    @Test
    public void readRelationTypeV2ReadsUnsignedEdgeLabelIdAfterVertexId() {
        byte[] key = ByteBuffer.allocate(11).putLong(42).put(new byte[] {(byte) 0x80, 0x00, 0x05}).array();
        ReadBuffer in = new ReadArrayBuffer(key);
        // The vertex id is read first so that the buffer sits on the three label bytes that follow
        // it.
        assertEquals(42, in.getLong());
        // The three bytes form one unsigned big-endian number. The leading 0x80 is neither a stop
        // bit nor a sign, so the id is 0x800005 and not negative.
        assertEquals(0x800005, IDHandler.readRelationType_v2(in, EdgeLabelIDLength.THREE).typeId);
    }

    @Test
    public void systemRelationTypeIdsAreToldFromUserOnes() {
        // VertexLabelProperty has count 2, so its id is (2 << 2) | 2 = 10, which has the
        // SYSTEM_KIND bit set.
        assertTrue(IDManager.isSystemRelationTypeId(BaseKey.VertexLabelProperty.longId()));
        assertTrue(IDManager.isSystemRelationTypeId(
                IDManager.getRelationTypeId(1, IDManager.SYSTEM_KIND | IDManager.EDGE_LABEL_KIND)));
        // Ids 20 and 13, the latter being (3 << 2) | 1, lack that bit; the edge label bit alone
        // does not make a type a system one.
        assertFalse(IDManager.isSystemRelationTypeId(IDManager.getRelationTypeId(5, 0)));
        assertFalse(IDManager.isSystemRelationTypeId(IDManager.getRelationTypeId(3, IDManager.EDGE_LABEL_KIND)));
    }
}
