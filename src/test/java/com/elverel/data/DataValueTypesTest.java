/*
 * Tests how ProtobufType.fromSQLType maps a JDBC type code, a type name, a precision and a
 * time-zone flag to a protobuf type. Also tests InputStreamSerializerAdapter, which reads a stream
 * in bounded chunks, either as raw bytes or as hex text decoded to bytes. The cases show that the
 * type name can decide the result under an unfamiliar code. They also show that the precision or
 * the flag can change what a familiar code maps to.
 */
package com.elverel.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class DataValueTypesTest {

    @Test
    void protobufTypeFollowsTypeNamesAndPrecision() {
        // Code -157 with "geometry" gives SQLSERVER_SPATIAL, yet -158 with "int" gives UNKNOWN, so
        // a name does not rescue every unfamiliar code.
        assertEquals(ProtobufType.SQLSERVER_SPATIAL, ProtobufType.fromSQLType(-157, "geometry", 0, false));
        assertEquals(ProtobufType.UNKNOWN, ProtobufType.fromSQLType(-158, "int", 0, false));
        // Code -101 gives TIMESTAMP_TZ even though the flag is false.
        assertEquals(ProtobufType.TIMESTAMP_TZ, ProtobufType.fromSQLType(-101, "TIMESTAMP", 0, false));
        assertEquals(ProtobufType.WKB, ProtobufType.fromSQLType(Types.OTHER, "geography", 0, false));
        assertEquals(ProtobufType.GEOJSON, ProtobufType.fromSQLType(Types.VARCHAR, "GEOJSON", 0, false));
        assertEquals(ProtobufType.SQLSERVER_SPATIAL, ProtobufType.fromSQLType(Types.VARBINARY, "hierarchyid", 0, false));
        assertEquals(ProtobufType.STRING, ProtobufType.fromSQLType(Types.VARCHAR, "varchar", 0, false));
        assertEquals(ProtobufType.CHAR, ProtobufType.fromSQLType(Types.NCHAR, "nchar", 0, false));
        // BIT with precision 1 is a boolean, while precision 8 maps to STRING.
        assertEquals(ProtobufType.BOOL, ProtobufType.fromSQLType(Types.BIT, "bit", 1, false));
        assertEquals(ProtobufType.STRING, ProtobufType.fromSQLType(Types.BIT, "bit", 8, false));
        // For Types.TIMESTAMP named timestamptz the last argument decides: true gives
        // TIMESTAMP_TZ, false gives plain TIMESTAMP.
        assertEquals(ProtobufType.TIMESTAMP_TZ, ProtobufType.fromSQLType(Types.TIMESTAMP, "timestamptz", 0, true));
        assertEquals(ProtobufType.TIMESTAMP, ProtobufType.fromSQLType(Types.TIMESTAMP, "timestamptz", 0, false));
        assertEquals(ProtobufType.ORACLE_SPATIAL, ProtobufType.fromSQLType(Types.STRUCT, "MDSYS.SDO_GEOMETRY", 0, false));
        assertEquals(ProtobufType.UNKNOWN, ProtobufType.fromSQLType(Types.ARRAY, "INTEGER ARRAY", 0, false));
        // A code one past Types.OTHER is not a standard type, so the name alone yields TIME_TZ.
        assertEquals(ProtobufType.TIME_TZ, ProtobufType.fromSQLType(Types.OTHER + 1, "TIME WITH TIME ZONE", 0, false));
        assertEquals(ProtobufType.DECIMAL, ProtobufType.fromSQLType(Types.NUMERIC, "numeric", 10, false));
    }

    @Test
    void inputStreamAdapterReadsPlainAndHexStreams() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        InputStreamSerializerAdapter plain = new InputStreamSerializerAdapter(new ByteArrayInputStream(data), false);
        // next(n) returns at most n bytes, so the ten bytes come back as 4, 4 and then the 2 left
        // over.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, plain.next(4));
        assertArrayEquals(new byte[] {5, 6, 7, 8}, plain.next(4));
        // hasNext is still true before the last short read and false after it.
        assertTrue(plain.hasNext());
        assertArrayEquals(new byte[] {9, 10}, plain.next(4));
        assertFalse(plain.hasNext());

        InputStreamSerializerAdapter hex = new InputStreamSerializerAdapter(
                new ByteArrayInputStream("48656c6C6f".getBytes(StandardCharsets.US_ASCII)), true);
        assertArrayEquals("He".getBytes(StandardCharsets.US_ASCII), hex.next(2));
        assertArrayEquals("llo".getBytes(StandardCharsets.US_ASCII), hex.next(10));
        assertFalse(hex.hasNext());
    }

    @Test
    void inputStreamAdapterRefusesBadHex() {
        InputStreamSerializerAdapter odd = new InputStreamSerializerAdapter(
                new ByteArrayInputStream("48656".getBytes(StandardCharsets.US_ASCII)), true);
        // Five hex digits cannot form whole bytes, and the read raises IOException.
        assertThrows(IOException.class, () -> odd.next(10));
        InputStreamSerializerAdapter notHex = new InputStreamSerializerAdapter(
                new ByteArrayInputStream("4x".getBytes(StandardCharsets.US_ASCII)), true);
        // A non-hex character only has to raise some Exception; its type is not pinned.
        assertThrows(Exception.class, () -> notHex.next(10));
    }
}
