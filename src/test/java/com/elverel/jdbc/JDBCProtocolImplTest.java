/*
 * Exercises the JDBC protocol against in-memory H2 and Derby databases. Each test opens a protocol
 * through connect, which keeps it in a field so the after-each hook can close it, and then drives
 * its query, metadata, insert, dialect and connection calls. Query results come back as blocks of
 * protobuf rows, and the rows helper drains them into one list before closing the result set.
 * Inserts are fed column buffers built by the column helper. Bad URLs are checked for the driver
 * name and SQL state of their errors.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.util.DataConnectionAttributes;
import com.google.protobuf.ByteString;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JDBCProtocolImplTest {
  /**
   * Set by connect and closed after each test; a test that closes it itself sets it back to null.
   */
  private JDBCProtocolImpl protocol;

  private JDBCProtocolImpl connect(String url, Map<String, String> attributes) throws Exception {
    // Map.of gives an immutable map that is not a HashMap, so the attributes are copied into one
    // first; the field is assigned only if the constructor returns, so a failed connect leaves
    // nothing to close.
    protocol = new JDBCProtocolImpl(url, new HashMap<String, String>(), new HashMap<String, String>(attributes), 1);
    return protocol;
  }

  @AfterEach
  void close() throws Exception {
    if (protocol != null) {
      protocol.close();
    }
  }

  static List<DataStream.Row> rows(JDBCProtocolImpl protocol, String query, Object... parameters) throws Exception {
    List<DataStream.Row> rows = new ArrayList<DataStream.Row>();
    // Parameters are bound in their given order and no options are passed; every block is then
    // read and the result closed, so callers get the whole answer as one list.
    ProtobufResultSet result = protocol.runQuery(query, List.of(parameters), Optional.empty());
    while (result.hasMoreBlocks()) {
      rows.addAll(result.nextBlock().getRowsList());
    }
    result.close();
    return rows;
  }

  @Test
  void queryWritesEachColumnKindIntoBlocks() throws Exception {
    // One row with one column per column kind; the asserts show how each JDBC type is written into
    // a value.
    List<DataStream.Value> values = rows(connect("jdbc:h2:mem:kinds", Map.of()),
        "SELECT CAST(7 AS BIGINT), CAST(1.5 AS DOUBLE PRECISION), TRUE, 'abc', CAST('xy' AS CHAR(3)), "
        + "CAST(12.5 AS DECIMAL(5, 2)), DATE '2024-02-29', TIME '13:14:15', "
        + "TIMESTAMP '2024-02-29 13:14:15.123456', TIMESTAMP WITH TIME ZONE '2024-02-29 13:14:15+02:00', "
        + "CAST(X'0102' AS BLOB), CAST(NULL AS INT), CAST('text' AS CLOB)").get(0).getValuesList();

    assertEquals(7, values.get(0).getI());
    assertEquals(1.5, values.get(1).getD());
    assertTrue(values.get(2).getB());
    assertEquals("abc", values.get(3).getStr());
    // CHAR(3) pads 'xy' with a trailing space, and the padding is kept.
    assertEquals("xy ", values.get(4).getStr());
    // Decimals come back as strings that keep their scale, so 12.5 at scale 2 reads 12.50.
    assertEquals("12.50", values.get(5).getStr());
    // Dates are whole seconds since the epoch: the milliseconds of local midnight divided by 1000.
    assertEquals(Date.valueOf("2024-02-29").getTime() / 1000, values.get(6).getDt().getValue());
    // Times are seconds since midnight: 13 h 14 m 15 s gives 46800 + 840 + 15 = 47655.
    assertEquals(13 * 3600 + 14 * 60 + 15, values.get(7).getT().getValue());
    // Timestamps are microseconds: the .123 milliseconds times 1000, plus the remaining 456
    // microseconds.
    assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123").getTime() * 1000 + 456, values.get(8).getTs().getValue());
    // A zoned timestamp is moved to UTC, so 13:14:15 at +02:00 becomes 11:14:15Z, again in
    // microseconds.
    assertEquals(Instant.parse("2024-02-29T11:14:15Z").toEpochMilli() * 1000, values.get(9).getTs().getValue());
    assertEquals(ByteString.copyFrom(new byte[] {1, 2}), values.get(10).getLv().getBt());
    // A blob arrives as a large value that holds all its bytes and is marked complete.
    assertEquals(DataStream.LargeValue.ValueStatus.COMPLETE, values.get(10).getLv().getStatus());
    // SQL NULL leaves the value unset in the row.
    assertEquals(DataStream.Value.ValueCase.VALUE_NOT_SET, values.get(11).getValueCase());
    assertEquals("text", values.get(12).getStr());
  }

  @Test
  void aBlobIsReadWholeBeforeTheColumnsAfterIt() throws Exception {
    // Derby closes a column's stream once the next column is read.
    List<DataStream.Value> values = rows(connect("jdbc:derby:memory:blobs;create=true", Map.of()),
        "VALUES (CAST(X'0102' AS BLOB), 7)").get(0).getValuesList();
    // The int after the blob still reads as 7, which holds only if the blob's bytes were taken
    // before column two was fetched.
    assertEquals(ByteString.copyFrom(new byte[] {1, 2}), values.get(0).getLv().getBt());
    assertEquals(7, values.get(1).getI());
  }

  @Test
  void rowsAreCutIntoBlocksBySize() throws Exception {
    // Each of the 1000 rows carries a 1000-character string, about a megabyte in all; the test
    // expects more than one block and no lost row.
    ProtobufResultSet result = connect("jdbc:h2:mem:blocks", Map.of()).runQuery(
        "SELECT X, REPEAT('a', 1000) FROM SYSTEM_RANGE(1, 1000)", List.of(), Optional.empty());
    int blocks = 0;
    int rows = 0;
    while (result.hasMoreBlocks()) {
      rows += result.nextBlock().getRowsCount();
      blocks++;
    }
    result.close();
    assertEquals(1000, rows);
    assertTrue(blocks > 1);
  }

  @Test
  void queryParametersAreBound() throws Exception {
    List<DataStream.Row> rows = rows(connect("jdbc:h2:mem:params", Map.of()),
        "SELECT X FROM SYSTEM_RANGE(1, 10) WHERE X BETWEEN ? AND ?", 3, 5);
    // SYSTEM_RANGE yields BIGINT, so values are longs; the int parameters 3 and 5, bound to the
    // two placeholders, keep 3 through 5.
    assertEquals(List.of(3L, 4L, 5L), rows.stream().map(r -> r.getValues(0).getI()).collect(Collectors.toList()));
  }

  @Test
  void jdbcPropertiesAttributeReachesTheDriver() throws Exception {
    // The JDBC properties attribute is text of key=value lines; here it sets the H2 compatibility
    // mode, which the settings table then reports.
    List<DataStream.Row> rows = rows(connect("jdbc:h2:mem:props",
        Map.of(DataConnectionAttributes.ATTR_JDBC_PROPERTIES, "MODE=MySQL\n")),
        "SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'MODE'");
    assertEquals("MySQL", rows.get(0).getValues(0).getStr());
  }

  @Test
  void readMetadataDescribesTheColumns() throws Exception {
    connect("jdbc:h2:mem:meta", Map.of());
    // rows also runs this DDL; its row list is unused.
    rows(protocol, "CREATE TABLE T(ID INT NOT NULL, NAME VARCHAR(20), AT TIMESTAMP)");

    // The alias N names the second field, so field names come from the result labels.
    ProtobufMetadata.MetadataMessage metadata = protocol.readMetadata("SELECT ID, NAME AS N, AT FROM T", "", "", false);
    assertEquals(List.of("ID", "N", "AT"),
        metadata.getFieldsList().stream().map(f -> f.getName()).collect(Collectors.toList()));
    // INT maps to LONG and VARCHAR to STRING; NOT NULL makes the first field non-nullable, and the
    // VARCHAR length becomes its precision.
    assertEquals(List.of("LONG", "STRING", "TIMESTAMP"),
        metadata.getFieldsList().stream().map(f -> f.getProtobufType()).collect(Collectors.toList()));
    assertFalse(metadata.getFields(0).getNullable());
    assertTrue(metadata.getFields(1).getNullable());
    assertEquals(20, metadata.getFields(1).getPrecision());
    // For this query, passing true as the last argument gives the same message as false.
    assertEquals(metadata, protocol.readMetadata("SELECT ID, NAME AS N, AT FROM T", "", "", true));
  }

  // A BinaryColumnBuffer column: magic, row count, value size, null flags, values.
  private static ByteString column(byte[] isNull, ByteBuffer values) {
    // flip turns the filled buffer to reading, so remaining() is the count of bytes written; the
    // buffers here are allocated exactly full, so without flip remaining() would be 0 and no
    // values would be copied.
    values.flip();
    // The twelve header bytes are three native-order ints; one null flag per row and the values
    // follow them.
    ByteBuffer column = ByteBuffer.allocate(12 + isNull.length + values.remaining()).order(ByteOrder.nativeOrder());
    column.putInt(BinaryColumnBuffer.MAGIC).putInt(isNull.length).putInt(values.remaining()).put(isNull).put(values);
    return ByteString.copyFrom(column.array());
  }

  @Test
  void dataInserterInsertsColumnBuffers() throws Exception {
    connect("jdbc:h2:mem:insert", Map.of());
    rows(protocol, "CREATE TABLE T(ID INT, NAME VARCHAR(10))");
    // The inserter takes its parameter types from the statement: the INT column comes out as LONG
    // and the VARCHAR as STRING.
    DataInserter inserter = protocol.makeDataInserter("INSERT INTO T VALUES (?, ?)", 0);
    assertEquals(List.of("LONG", "STRING"), inserter.getParameterMetadata().getFieldsList().stream()
        .map(f -> f.getProtobufType()).collect(Collectors.toList()));

    byte[] name = "ab".getBytes(StandardCharsets.UTF_16LE);
    // IDs 1 and 2, both flagged non-null: 8 value bytes.
    ByteString ids = column(new byte[] {0, 0}, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(1).putInt(2));
    // Names: row one holds "ab" as a 4-byte length and then 4 UTF-16LE bytes; row two is flagged
    // null and has no value bytes.
    ByteString names = column(new byte[] {0, 1},
        ByteBuffer.allocate(4 + name.length).order(ByteOrder.nativeOrder()).putInt(name.length).put(name));
    // The buffers go in as stream 0 with a row count of 2, the same count as in each buffer's
    // header.
    assertTrue(inserter.insertData(0, List.of(ids, names), 2));
    inserter.close();

    List<DataStream.Row> rows = rows(protocol, "SELECT ID, NAME FROM T ORDER BY ID");
    assertEquals(2, rows.size());
    assertEquals("ab", rows.get(0).getValues(1).getStr());
    assertEquals(2, rows.get(1).getValues(0).getI());
    assertEquals(DataStream.Value.ValueCase.VALUE_NOT_SET, rows.get(1).getValues(1).getValueCase());
  }

  @Test
  void dialectPropertiesComeFromDatabaseMetaData() throws Exception {
    // The dialect properties are a JSON object filled from the driver's DatabaseMetaData; the
    // asserts check a string, a boolean, a function list and the SQL-92 level.
    JsonObject dialect = Json.createReader(new StringReader(
        connect("jdbc:h2:mem:dialect", Map.of()).getDialectProperties())).readObject();
    assertEquals("\"", dialect.getString(JDBCDialectProperties.tagIdentifierQuoteString));
    assertEquals("schema", dialect.getString(JDBCDialectProperties.tagSchemaTerm));
    assertTrue(dialect.getBoolean(JDBCDialectProperties.tagSupportsOuterJoins));
    assertTrue(dialect.getString(JDBCDialectProperties.tagStringFunctions).contains("CONCAT"));
    assertEquals("SQL92_ENTRY", dialect.getString(JDBCDialectProperties.tagSQL92Level));
  }

  @Test
  void isConnectedUntilClosed() throws Exception {
    connect("jdbc:h2:mem:connected", Map.of());
    assertTrue(protocol.isConnected(1));
    protocol.close();
    assertFalse(protocol.isConnected(1));
    // Already closed, so the after-each hook must not close it again.
    protocol = null;
  }

  @Test
  void badUrlsFailToConnect() {
    // A setting H2 rejects gives an exception that also names the driver class.
    SQLExceptionWithDriverInfo driverError = assertThrows(SQLExceptionWithDriverInfo.class,
        () -> connect("jdbc:h2:mem:bad;NO_SUCH_SETTING=1", Map.of()));
    assertEquals("org.h2.Driver", driverError.getDriverName());

    // No driver accepts this URL, so connect fails with SQLState 08001, the standard code for a
    // connection that could not be made.
    SQLException noDriver = assertThrows(SQLException.class, () -> connect("jdbc:nosuch:db", Map.of()));
    assertEquals("08001", noDriver.getSQLState());
  }
}
