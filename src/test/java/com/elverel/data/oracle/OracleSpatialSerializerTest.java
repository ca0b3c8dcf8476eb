/*
 * Checks the little-endian bytes that the serializer from LargeValueSerializerFactory produces for
 * spatial structs and arrays. The serializer is drained in chunks and compared with buffers built
 * by hand. Each output starts with a byte-order byte of 1 and a collection flag. A geometry then
 * carries its gtype and srid as ints, element info ints ended by a 0, and ordinate doubles; a
 * point carries only its x and y after gtype and srid.
 */
package com.elverel.data.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.elverel.data.LargeValueSerializer;
import com.elverel.data.LargeValueSerializerFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Struct;

import oracle.OracleSpatialObjects;
import org.junit.jupiter.api.Test;

class OracleSpatialSerializerTest {
    static final int[] POLYGON_ELEMENTS = {1, 1003, 1};
    static final double[] POLYGON_ORDINATES = {0, 0, 4, 0, 4, 3, 0, 0};

    /**
     * Calls next(maxLen) until hasNext is false, so the output can be compared across chunk sizes;
     * 7 bytes forces pieces that split ints and doubles.
     */
    static byte[] drain(Object geometry, int maxLen) throws Exception {
        LargeValueSerializer serializer = LargeValueSerializerFactory.newInstance(geometry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (serializer.hasNext()) {
            out.write(serializer.next(maxLen));
        }
        return out.toByteArray();
    }

    static ByteBuffer header(int size, boolean isCollect) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // The second byte is 1 for a collection and 0 for a single geometry.
        return b.put((byte) 1).put((byte) (isCollect ? 1 : 0));
    }

    static void putPolygon(ByteBuffer b) {
        b.putInt(2003).putInt(8307);
        for (int e : POLYGON_ELEMENTS) {
            b.putInt(e);
        }
        b.putInt(0); // end of the element info
        for (double o : POLYGON_ORDINATES) {
            b.putDouble(o);
        }
    }

    static Struct polygon() {
        return OracleSpatialObjects.geometry(2003, 8307, POLYGON_ELEMENTS, POLYGON_ORDINATES);
    }

    @Test
    void pointIsByteOrderGTypeSridAndXY() throws Exception {
        // 26 bytes: 2 header bytes, 4 for gtype, 4 for srid and 8 each for x and y.
        ByteBuffer expected = header(26, false).putInt(2001).putInt(4326).putDouble(1.5).putDouble(-2.25);
        assertArrayEquals(expected.array(), drain(OracleSpatialObjects.point(4326, 1.5, -2.25), 1024));
    }

    @Test
    void polygonHasElementsSentinelAndOrdinates() throws Exception {
        // 90 bytes: 2 header bytes, 8 for gtype and srid, 16 for the three element ints plus the
        // 0, and 64 for the eight ordinates.
        ByteBuffer expected = header(2 + 8 + 16 + 64, false);
        putPolygon(expected);
        assertArrayEquals(expected.array(), drain(polygon(), 1024));
        // Read in small pieces, the bytes are the same.
        assertArrayEquals(expected.array(), drain(polygon(), 7));
    }

    @Test
    void arraySkipsNullsAndEndsEachNonPointWithNaN() throws Exception {
        Object array = OracleSpatialObjects.array(OracleSpatialObjects.SDO_GEOMETRY,
                OracleSpatialObjects.point(4326, 1, 2), null, polygon());
        // 2 header bytes, 24 for the point, 88 for the polygon without its own header and 8 for
        // the NaN; the null entry adds no bytes.
        ByteBuffer expected = header(2 + 24 + 88 + 8, true).putInt(2001).putInt(4326).putDouble(1).putDouble(2);
        putPolygon(expected);
        // Only the polygon is followed by a NaN; the point before it is not.
        expected.putDouble(Double.NaN);
        assertArrayEquals(expected.array(), drain(array, 1024));
    }
}
