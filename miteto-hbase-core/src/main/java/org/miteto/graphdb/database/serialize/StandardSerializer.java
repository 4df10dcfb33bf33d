package org.miteto.graphdb.database.serialize;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.distance.DistanceUtils;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.ShapeFactory;
import org.miteto.diskstorage.ReadBuffer;
import org.miteto.graphdb.database.idhandling.IDHandler;

/**
 * Reads property values by their data type. The data types are registered under the serialize
 * numbers that the clients send with a filter.
 */
public class StandardSerializer {

    /**
     * Kinds of geo shapes, the first byte of a serialized shape
     */
    private static final int GEO_POINT = 0;
    /**
     * These kind numbers are part of a serialized shape's format.
     */
    private static final int GEO_CIRCLE = 1;
    private static final int GEO_BOX = 2;

    /**
     * The registered data types; a type's serialize number is its position here, counted from 1
     */
    private static final Class<?>[] DATA_TYPES = {
            Boolean.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
            Double.class, Character.class, String.class, Date.class, Shape.class};

    /**
     * @return the data type registered under this serialize number
     */
    public Class getDataType(int serializeNumber) {
        if (serializeNumber < 1 || serializeNumber > DATA_TYPES.length) {
            throw new IllegalArgumentException("Unknown serialize number: " + serializeNumber);
        }
        // Numbers count from 1, so 1 is Boolean, 9 is String and 11 is Shape. Reordering
        // DATA_TYPES changes what every sent number means.
        return DATA_TYPES[serializeNumber - 1];
    }

    /**
     * Reads one value of the given data type at the buffer's position: fixed-width values big-endian,
     * a String as its variable-length byte count and UTF-8 bytes, a Date as epoch milliseconds,
     * a shape as its kind and coordinates (latitude, longitude; a circle's radius in kilometres).
     */
    public Object readObject(ReadBuffer in, Class clazz) {
        if (clazz == Boolean.class) {
            // Any non-zero byte reads as true.
            return in.getByte() != 0;
        } else if (clazz == Byte.class) {
            return in.getByte();
        } else if (clazz == Short.class) {
            return in.getShort();
        } else if (clazz == Integer.class) {
            return in.getInt();
        } else if (clazz == Long.class) {
            return in.getLong();
        } else if (clazz == Float.class) {
            return Float.intBitsToFloat(in.getInt());
        } else if (clazz == Double.class) {
            return readDouble(in);
        } else if (clazz == Character.class) {
            return in.getChar();
        } else if (clazz == String.class) {
            // The length comes first as a variable-length positive long. Example: 0x83 followed by
            // three bytes reads a three-character ASCII string.
            return new String(in.getBytes((int) IDHandler.readPositive(in)), StandardCharsets.UTF_8);
        } else if (clazz == Date.class) {
            return new Date(in.getLong());
        } else if (clazz == Shape.class) {
            return readShape(in);
        }
        throw new IllegalArgumentException("Unknown data type: " + clazz);
    }

    private Shape readShape(ReadBuffer in) {
        ShapeFactory factory = SpatialContext.GEO.getShapeFactory();
        // The kind is read signed, so a byte above 0x7F is negative and ends up in the default
        // case.
        int kind = in.getByte();
        // Every kind starts with latitude and longitude, so both are read before dispatching.
        double lat = readDouble(in);
        double lon = readDouble(in);
        switch (kind) {
            case GEO_POINT:
                // spatial4j takes x before y, that is longitude before latitude.
                return factory.pointXY(lon, lat);
            case GEO_CIRCLE:
                // The radius is stored in kilometres and converted to degrees over the mean Earth
                // radius, so about 111.2 km gives 1 degree.
                double radius = DistanceUtils.dist2Degrees(readDouble(in), DistanceUtils.EARTH_MEAN_RADIUS_KM);
                return factory.circle(lon, lat, radius);
            case GEO_BOX:
                double northLat = readDouble(in);
                double eastLon = readDouble(in);
                // The first point holds the minimum latitude and longitude and the later pair the
                // maximum ones, because rect() takes minX, maxX, minY, maxY.
                return factory.rect(lon, eastLon, lat, northLat);
            default:
                throw new IllegalArgumentException("Unknown geo shape kind: " + kind);
        }
    }

    private double readDouble(ReadBuffer in) {
        return Double.longBitsToDouble(in.getLong());
    }
}
