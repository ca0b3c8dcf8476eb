/*
 * Tests DataInserter against an in-memory H2 table. It checks the parameter metadata reported for
 * a prepared INSERT, then inserts rows from one encoded column per parameter. column() builds each
 * column in the layout this test uses for BinaryColumnBuffer. The checks cover values, nulls,
 * ordering by stream index and the connection's autocommit state afterwards.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.ProtobufMetadata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataInserterTest {

   // A column in the BinaryColumnBuffer layout; null entries are null rows.
   static ByteString column(Object... values) {
      // Scratch space for the value bytes, sized only for the small columns these tests build.
      ByteBuffer v = ByteBuffer.allocate(1024).order(ByteOrder.nativeOrder());
      for (Object o : values) {
         // The Java type picks the encoding: Integer takes 4 bytes, Long and Double 8, and String
         // a 4-byte byte length followed by UTF-16LE bytes; null writes no value bytes.
         if (o instanceof Integer) {
            v.putInt((Integer) o);
         } else if (o instanceof Long) {
            v.putLong((Long) o);
         } else if (o instanceof Double) {
            v.putDouble((Double) o);
         } else if (o instanceof String) {
            byte[] bytes = ((String) o).getBytes(StandardCharsets.UTF_16LE);
            v.putInt(bytes.length).put(bytes);
         }
      }
      // Three header ints take 12 bytes, then one flag byte per row, then the values; for example
      // column(1, null, 3) is 12 + 3 + 8 = 23 bytes.
      ByteBuffer b = ByteBuffer.allocate(12 + values.length + v.position()).order(ByteOrder.nativeOrder());
      b.putInt(BinaryColumnBuffer.MAGIC).putInt(values.length).putInt(v.position());
      for (Object o : values) {
         // A flag of 1 marks a null row, 0 a row with a value.
         b.put((byte) (o == null ? 1 : 0));
      }
      // Only the written part of the scratch buffer is copied.
      b.put(v.array(), 0, v.position());
      return ByteString.copyFrom(b.array());
   }

   static int count(Connection c) throws Exception {
      try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t")) {
         rs.next();
         return rs.getInt(1);
      }
   }

   @Test
   void insertsBinaryColumnsInStreamOrder() throws Exception {
      try (Connection c = DriverManager.getConnection("jdbc:h2:mem:inserter")) {
         c.createStatement().execute("CREATE TABLE t(i INT, l BIGINT, d DOUBLE, s VARCHAR(20))");
         DataInserter inserter = new DataInserter(c.prepareStatement("INSERT INTO t VALUES (?, ?, ?, ?)"));

         ProtobufMetadata.MetadataMessage params = inserter.getParameterMetadata();
         assertEquals(4, params.getFieldsCount());
         assertEquals(1, params.getFields(0).getOrdinal());
         assertEquals(Types.BIGINT, params.getFields(1).getRemoteType());
         assertEquals("LONG", params.getFields(1).getProtobufType());

         // Each list entry is one parameter's column of three rows; row i takes entry i from every
         // column.
         List<ByteString> columns = Arrays.asList(column(1, null, 3), column(10L, 20L, null),
               column(null, 2.5, 3.5), column("één", null, "three"));
         assertTrue(inserter.insertData(0, columns, 3));
         // A repeated stream index answers the last result and inserts nothing.
         assertTrue(inserter.insertData(0, columns, 3));
         // Three rows, not six, because the second call repeated stream index 0.
         assertEquals(3, count(c));
         // Skipping a stream index is an error.
         assertThrows(Exception.class, () -> inserter.insertData(2, columns, 3));
         inserter.close();

         // Sorting on l puts the row whose l is null last, so the rows come back as 1, 2, 3.
         try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM t ORDER BY l NULLS LAST")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
            assertEquals(10L, rs.getLong(2));
            // getDouble returns 0 for SQL NULL, so wasNull is what tells a null apart from 0.
            rs.getDouble(3);
            assertTrue(rs.wasNull());
            assertEquals("één", rs.getString(4));
            rs.next();
            rs.getInt(1);
            assertTrue(rs.wasNull());
            assertEquals(2.5, rs.getDouble(3));
            rs.getString(4);
            assertTrue(rs.wasNull());
            rs.next();
            assertEquals(3, rs.getInt(1));
            assertEquals("three", rs.getString(4));
         }
         // H2 connections start in autocommit, so this shows the inserter did not leave it
         // switched off.
         assertTrue(c.getAutoCommit());
      }
   }
}
