package com.elverel.data.oracle;

import com.elverel.data.LargeValueSerializer;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;

/**
 * Serialize an Oracle Spatial SDO_GEOMETRY in a format compatible with Hyper - and the Hyper
 * ExternalTableSource. */
public class OracleSpatialSerializer implements LargeValueSerializer {

    // Define constants for the Oracle geometry object type codes.
    static final int TYPE_UNKNOWN = 0;
    static final int TYPE_POINT = 1;
    static final int TYPE_POINT_INTERPRETATION = 1;

    static final int SRID_UNKNOWN = 0;

    static final int GTYPE_2D_UNKNOWN = 2000;
    static final int GTYPE_2D_POINT = 2001;

    static final int ELEMENTS_IN_ELEMENT_INFO = 3;
    static final int ELEMENTS_END_SENTINEL = 0;
    static final int ELEMENT_INVALID = 0xdeadbeef; // Arbitrary value unlikely to collide.

    static final int ELEMENT_SIZE = 4;
    static final int ORDINATE_SIZE = Double.SIZE / Byte.SIZE;

    // GTYPE and SRID, two ordinates, and the byte order and isCollect header bytes.
    static final int POINT_WRITE_SIZE = ELEMENT_SIZE * 2 + ORDINATE_SIZE * 2 + 2;

    // Make it possible to configure the size of temp buffers used when creating large values.
    static final int DEFAULT_WRITE_CHUNK_SIZE = 512;
    static final int DEFAULT_READ_CHUNK_SIZE = 1024;

    private int readChunkSize;
    private int writeChunkSize;
    private ByteBuffer buffer;
    private boolean isCollect;
    private SdoGeometryCollection geometries;
    private SerializationState state;


  static class Point {
    BigDecimal x;
    BigDecimal y;

    public BigDecimal getX() {
      return x;
    }

    public BigDecimal getY() {
      return y;
    }


    public Point(BigDecimal x, BigDecimal y) {
      this.x = x;
      this.y = y;
    }
  }

  static class SerializationState {
        private SdoGeometry geo;
        private boolean hasElements;
        private boolean doneGTypeSrid;
        private boolean seenNullElement;
        private int numElmentsWritten;
        private boolean doneElements;
        private boolean seenNullOrdinate;
        private boolean doneOrdinates;

        private void Reset() {
            geo = null;
            hasElements = false;
            doneGTypeSrid = false;
            seenNullElement = false;
            numElmentsWritten = 0;
            doneElements = false;
            seenNullOrdinate = false;
            doneOrdinates = false;
        }

        private SerializationState() {
            Reset();
        }

        private SerializationState(SdoGeometry geo) {
            Reset();
            this.geo = geo;
            this.hasElements = geo.hasNextElement();
        }

        public void donePoint() {
            doneElements = true;
            doneOrdinates = true;
        }

        public boolean IsDone() {
            return doneElements && doneOrdinates;
        }

        public static SerializationState createInProgress(SdoGeometry geo) {
            return new SerializationState(geo);
        }

        public static SerializationState createDone() {
            SerializationState state = new SerializationState();
            state.doneElements = true;
            state.doneOrdinates = true;
            return state;
        }
    }

    public static LargeValueSerializer newInstance(Object geometry) throws SQLException {
        if (geometry instanceof Struct) {
            return new OracleSpatialSerializer(new DatabaseSdoGeometryCollection((Struct)geometry));
        } else if (geometry instanceof Array) {
            return new OracleSpatialSerializer(new DatabaseSdoGeometryCollection((Array)geometry));
        } else {
            throw new IllegalArgumentException("Unexpected Oracle Spatial type");
        }
    }

    @Override
    public boolean hasNext() {
        return buffer.remaining() > 0;
    }

    @Override
    public byte[] next(int maxLen) throws Exception {
        if (maxLen < 1) {
            throw new IllegalArgumentException(String.format("maxLen (%d) must be >= 1", maxLen));
        }

        if (!hasNext()) {
            return new byte[0];
        }

        int totalInFullChunks = 0;
        ArrayList<byte[]> fullChunks = new ArrayList<byte[]>();

        byte[] lastChunk = new byte[Math.min(maxLen, readChunkSize)];
        int lastChunkTotal = 0;

        while (hasNext() && (totalInFullChunks + lastChunkTotal) < maxLen) {
            if (lastChunkTotal == lastChunk.length) {
                totalInFullChunks += lastChunkTotal;
                fullChunks.add(lastChunk);
                lastChunkTotal = 0;
                lastChunk = new byte[Math.min(readChunkSize, maxLen - totalInFullChunks)];
            }

            while (hasNext() && lastChunkTotal < lastChunk.length) {
                int size = Math.min(lastChunk.length - lastChunkTotal, buffer.remaining());
                buffer.get(lastChunk, lastChunkTotal, size);
                lastChunkTotal += size;
            }

            if (!hasNext()) {
                // Buffer has been read - compute more data.
                buffer.clear();

                // Update the state.
                if (state.IsDone()) {
                    state = getNextState();
                }

                // Execute the current state.
                if (!state.IsDone()) {
                  serialize(state.geo);
                }

                buffer.flip();
            }
        }

        // The returned result is totalInFullChunks + lastChunkTotal in size.
        byte[] result = new byte[totalInFullChunks + lastChunkTotal];
        int runningTotal = 0;
        for (byte[] fullChunk: fullChunks) {
            int i = 0;
            while (i < fullChunk.length) {
                result[runningTotal++] = fullChunk[i++];
            }
        }

        // Use int index into lastChunk since only the first lastChunkTotal bytes are used.
        int i = 0;
        while (i < lastChunkTotal) {
            result[runningTotal++] = lastChunk[i++];
        }

        return result;
    }

    OracleSpatialSerializer(SdoGeometryCollection geoms) throws SQLException {
        this(geoms, DEFAULT_WRITE_CHUNK_SIZE, DEFAULT_READ_CHUNK_SIZE);
    }

    OracleSpatialSerializer(SdoGeometryCollection geoms, int writeChunkSize, int readChunkSize) throws SQLException {
        if (writeChunkSize < POINT_WRITE_SIZE) {
            throw new IllegalArgumentException(String.format("buffer(%d) must be large enough to fit POINT(%d)",
                writeChunkSize, POINT_WRITE_SIZE));
        }

        if (readChunkSize < 1) {
            throw new IllegalArgumentException(String.format("read chunk(%d) must be at least 1", readChunkSize));
        }

        this.writeChunkSize = writeChunkSize;
        this.readChunkSize = readChunkSize;
        buffer =  ByteBuffer.allocate(writeChunkSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        isCollect = geoms.isCollect();

        // Write the IEEE byteOrder followed by the isCollect indicator
        buffer.put((byte)1);
        buffer.put(isCollect ? (byte)1 : (byte)0);

        buffer.flip();

        geometries = geoms;
        state = getNextState();
    }

    int getWriteChunkSize() {
        return writeChunkSize;
    }

    int getReadChunkSize() {
        return readChunkSize;
    }

    private Point getPoint(SdoGeometry geo) throws SQLException {
        SdoGeometry.Point point = geo.getPoint();
        if (point != null) {
          return new Point(point.getX(), point.getY());
        }

        int[] elementInfo = {TYPE_UNKNOWN, TYPE_UNKNOWN, TYPE_UNKNOWN};

        int i = 0;
        boolean foundPointElement = false;
        while (geo.hasNextElement()) {
            BigDecimal elem = geo.nextElement();
            elementInfo[i] = (elem != null) ? elem.intValue() : TYPE_UNKNOWN;

            if (i == 2) {
                int etype = elementInfo[1];
                int interpretation = elementInfo[2];
                if (etype == TYPE_POINT && interpretation == TYPE_POINT_INTERPRETATION) {
                    foundPointElement = true;
                    break;
                }
            }
            i = (i + 1) % ELEMENTS_IN_ELEMENT_INFO;
        }
        if (!foundPointElement) {
            return new Point(null, null);
        }
        int firstOrdinateIndex = elementInfo[0];

        // The element's starting offset is 1-based, so skip the ordinates before it.
        i = 0;
        while (geo.hasNextOrdinate() && i++ < firstOrdinateIndex - 1) {
            geo.nextOrdinate();
        }
        return new Point(geo.nextOrdinate(), geo.nextOrdinate());
    }

    private void serializePoint(SdoGeometry geo) throws SQLException {
        Point p = getPoint(geo);

        // Use NaN as the "null" sentinel for each ordinate.
        BigDecimal x = p.getX();
        BigDecimal y = p.getY();
        buffer.putDouble(x != null ? x.doubleValue() : Double.NaN);
        buffer.putDouble(y != null ? y.doubleValue() : Double.NaN);
    }

    // This method is called repeatedly for one geometry as the buffer fills up, so progress is
    // persisted in the state between calls. Care needs to be taken to ensure data is not written
    // again after it was written in a previous pass.
    private void serializeOther(SdoGeometry geo) throws SQLException {
        if (!state.doneElements) {
            // Leave room for one element, the padding of invalid elements and the end sentinel.
            while (geo.hasNextElement() && buffer.remaining() >= (ELEMENTS_IN_ELEMENT_INFO + 1) * ELEMENT_SIZE) {
                BigDecimal e = geo.nextElement();
                if (e == null) {
                    state.seenNullElement = true;
                    break;
                }
                buffer.putInt(e.intValue());
                state.numElmentsWritten++;
            }

            state.doneElements = !geo.hasNextElement() || state.seenNullElement;
            if (state.doneElements) {
                int remainder = state.numElmentsWritten % ELEMENTS_IN_ELEMENT_INFO;
                if (state.seenNullElement || remainder != 0) {
                    // The element info is incomplete, so pad it with invalid elements.
                    int numInvalidToWrite = ELEMENTS_IN_ELEMENT_INFO - remainder;
                    for (int i = 0; i < numInvalidToWrite; ++i) {
                        buffer.putInt(ELEMENT_INVALID);
                    }
                }
                buffer.putInt(ELEMENTS_END_SENTINEL);
            }
        }

        if (!state.hasElements || state.seenNullElement) {
            // State has no elements, or State seen a null element
            // In this case we should skip ordinates serialization
            state.doneOrdinates = true;
        } else if (!state.doneOrdinates) {
            while (geo.hasNextOrdinate() && buffer.remaining() >= ORDINATE_SIZE * 2) {
                BigDecimal o = geo.nextOrdinate();
                if (o == null) {
                    state.seenNullOrdinate = true;
                    break;
                }
                buffer.putDouble(o.doubleValue());
            }

            state.doneOrdinates = !geo.hasNextOrdinate() || state.seenNullOrdinate;
        }
    }

    private int getGType(SdoGeometry geo) {
        BigDecimal gtypeObj = geo.getGType();
        int gtype = gtypeObj != null ? gtypeObj.intValue() : GTYPE_2D_UNKNOWN;
        return gtype;
    }

    private int getSRID(SdoGeometry geo) {
        BigDecimal sridObj = geo.getSRID();
        int srid = sridObj != null ? sridObj.intValue() : SRID_UNKNOWN;
        return srid;
    }

    private int getGeometryType(int gtype) {
        // From Oracle docs:
        // gtype: The form of this attribute is DLTT.
        // * D  Number of dimensions (2, 3, or 4).
        // * L  Linear referencing system (LRS) dimension (3 or 4), or 0 =
        //   Does not contain LRS (limited to 2 dimensions).
        // * T  Type of data in the SDO_ORDINATES array:
        //   0 = Unknown
        //   1 = Point
        //   2 = Line or curve
        //   3 = Polygon or surface
        //   4 = Collection
        //   5 = Multi-point
        //   6 = Multi-line or multi-curve
        //   7 = Multi-polygon or multi-surface
        //   8 = Solid
        //   9 = Multi-solid
        // * TT  Ordinate (value) and data type:
        //   00 or 01 = Unknown
        //   02 = A series of X,Y coordinate pairs that all fall on a line
        //     or curve.
        //   06 = A series of X,Y coordinate pairs one or more of which
        //     fall outside of a line or curve.
        return gtype % 100;
    }

    private boolean isPoint(SdoGeometry geo) {
        int gtype = getGType(geo);
        boolean isPoint = getGeometryType(gtype) == TYPE_POINT;
        return isPoint;
    }

    private void serialize(SdoGeometry geo) throws SQLException {
        boolean isPoint = isPoint(geo);

        // Points are always written as a 2D point, since only X and Y are serialized.
        int gtype = isPoint ? GTYPE_2D_POINT : getGType(geo);
        int srid = getSRID(geo);

        if (!state.doneGTypeSrid) {
            buffer.putInt(gtype);
            buffer.putInt(srid);
            state.doneGTypeSrid = true;
        }

        if (isPoint) {
            serializePoint(geo);
            state.donePoint();
        } else {
            serializeOther(geo);
            if (state.IsDone() && isCollect) {
                // Terminate each non-point geometry of a collection with a NaN marker.
                buffer.putDouble(Double.NaN);
            }
        }
    }

    private SerializationState getNextState() throws SQLException {
        SdoGeometry geo = null;

        // Skip over NULL SdoGeometry values in a collection - treat them like NULL SdoGeometry top level objects and ignore them.
        while (geo == null && geometries.hasNext()) {
            geo = geometries.next();
        }

        if (geo == null) {
            return SerializationState.createDone();
        } else {
            return SerializationState.createInProgress(geo);
        }
    }

}
