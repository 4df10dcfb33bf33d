/*
 * Writes single values with a big-endian ByteBuffer and copies the written bytes into a read
 * buffer. It then checks that StandardSerializer maps a serialize number to its class with
 * getDataType and decodes the bytes through readObject to the expected Java object. Serialize
 * numbers 1 to 11 cover boolean, the integer and floating types, char, String, Date and geographic
 * shapes. An unknown number or an unregistered class must raise IllegalArgumentException.
 */
package org.miteto.graphdb.database.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.distance.DistanceUtils;
import org.locationtech.spatial4j.shape.Circle;
import org.locationtech.spatial4j.shape.ShapeFactory;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.diskstorage.util.StaticArrayBuffer;

public class StandardSerializerTest {

    private final StandardSerializer serializer = new StandardSerializer();

    private Object read(int serializeNumber, ByteBuffer bytes) {
        // position() counts the bytes put so far, and flip() rewinds to them. The reader therefore
        // sees exactly the written value and none of the 64-byte buffer's unused space.
        byte[] array = new byte[bytes.position()];
        bytes.flip().get(array);
        ReadBuffer in = new StaticArrayBuffer(array).asReadBuffer();
        return serializer.readObject(in, serializer.getDataType(serializeNumber));
    }

    private static ByteBuffer bytes() {
        return ByteBuffer.allocate(64);
    }

    @Test
    public void readsOneValueOfEachRegisteredType() {
        assertEquals(true, read(1, bytes().put((byte) 1)));
        assertEquals((byte) -3, read(2, bytes().put((byte) -3)));
        assertEquals((short) 300, read(3, bytes().putShort((short) 300)));
        assertEquals(-70000, read(4, bytes().putInt(-70000)));
        assertEquals(1L << 40, read(5, bytes().putLong(1L << 40)));
        assertEquals(1.5f, read(6, bytes().putFloat(1.5f)));
        assertEquals(-2.25, read(7, bytes().putDouble(-2.25)));
        assertEquals('x', read(8, bytes().putChar('x')));
        byte[] text = "grüß".getBytes(StandardCharsets.UTF_8);
        // The four-character string is 6 UTF-8 bytes, so the length byte is 0x86; the length
        // counts bytes, not characters.
        assertEquals("grüß", read(9, bytes().put((byte) (0x80 | text.length)).put(text)));
        // Dates are stored as milliseconds in a long.
        assertEquals(new Date(1234567890L), read(10, bytes().putLong(1234567890L)));

        ShapeFactory shapes = SpatialContext.GEO.getShapeFactory();
        // Shapes start with a kind byte: 0 for a point, 1 for a circle, 2 for a box. Coordinates
        // come latitude first, so 10 then 20 yields pointXY(20, 10), with x as longitude.
        assertEquals(shapes.pointXY(20, 10), read(11, bytes().put((byte) 0).putDouble(10).putDouble(20)));
        // A circle adds its radius in kilometres, which comes back converted to degrees.
        Circle circle = (Circle) read(11, bytes().put((byte) 1).putDouble(10).putDouble(20).putDouble(100));
        assertEquals(shapes.pointXY(20, 10), circle.getCenter());
        assertEquals(DistanceUtils.dist2Degrees(100, DistanceUtils.EARTH_MEAN_RADIUS_KM), circle.getRadius(), 1e-9);
        // A box is stored as its minimum latitude and longitude, then its maximum ones, and is
        // read back as rect(minX 20, maxX 40, minY 10, maxY 30).
        assertEquals(shapes.rect(20, 40, 10, 30),
                read(11, bytes().put((byte) 2).putDouble(10).putDouble(20).putDouble(30).putDouble(40)));
    }

    @Test
    public void unknownSerializeNumberOrTypeIsRefused() {
        try {
            serializer.getDataType(99);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("99"));
        }
        try {
            // The refusal comes from the requested class alone, even though eight bytes are
            // available to read.
            serializer.readObject(new StaticArrayBuffer(new byte[8]).asReadBuffer(), Object.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("java.lang.Object"));
        }
    }
}
