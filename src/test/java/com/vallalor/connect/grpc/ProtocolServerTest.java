/*
 * Starts the gRPC protocol server once for the class, reads its port back from the file it writes,
 * and calls it over a plaintext channel through a blocking stub. Each test constructs a JDBC
 * protocol under its own id and its own in-memory H2 database, so tests sharing the server never
 * touch each other's state. Every later call addresses the protocol by that id, and failures
 * arrive as StatusRuntimeException with the SQL state in a trailer. The cancel and close tests run
 * a long query on another thread and act on it from the test thread.
 */
package com.vallalor.connect.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.Empty;
import com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.IsConnectedRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.MakeDataInserterRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolDescription;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolId;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadMetadataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.RunQueryRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.RunQueryResponse;
import com.vallalor.connect.service.ProtocolServiceImpl;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.MetadataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtocolServerTest {
  /**
   * Sums a range of ten billion numbers, long enough to still be running when it is cancelled or
   * its protocol is closed.
   */
  private static final String LONG_QUERY = "SELECT SUM(X) FROM SYSTEM_RANGE(1, 10000000000)";
  private static Server s_server;
  private static ManagedChannel s_channel;
  private static ProtocolServiceGrpc.ProtocolServiceBlockingStub s_stub;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    final Path portFile = dir.resolve("port");
    // The server writes its port to the file named by this property; the property is cleared once
    // start returns.
    System.setProperty("tableau.port.file", portFile.toString());
    try {
      s_server = ProtocolServer.start();
    } finally {
      System.clearProperty("tableau.port.file");
    }
    // The port file must hold exactly the port the server bound.
    assertEquals(String.valueOf(s_server.getPort()), Files.readString(portFile).trim());
    s_channel = NettyChannelBuilder.forAddress("localhost", s_server.getPort()).usePlaintext().build();
    s_stub = ProtocolServiceGrpc.newBlockingStub(s_channel);
  }

  @AfterAll
  static void stop() {
    s_channel.shutdownNow();
    s_server.shutdownNow();
  }

  private static ConstructProtocolResponse construct(long protocolId, String url) {
    // The :protocol-id attribute picks the id the protocol is stored under.
    return s_stub.constructProtocol(ConstructProtocolRequest.newBuilder().setType(ProtocolType.JDBC)
        .setUrl(url).putAttributes(":protocol-id", String.valueOf(protocolId)).build());
  }

  private static List<Long> listIds() {
    return s_stub.listProtocols(Empty.getDefaultInstance()).getProtocolsList().stream()
        .map(ProtocolDescription::getProtocolId).collect(Collectors.toList());
  }

  private static List<DataStream.Row> rows(long protocolId, String query) {
    final Iterator<RunQueryResponse> responses =
        s_stub.runQuery(RunQueryRequest.newBuilder().setProtocolId(protocolId).setQuery(query).build());
    assertTrue(responses.next().hasMetadata());
    final List<DataStream.Row> rows = new ArrayList<>();
    responses.forEachRemaining(response -> rows.addAll(response.getBlock().getRowsList()));
    return rows;
  }

  @Test
  void refusesCallsWithoutThePasswordWhenAuthIsRequired() {
    // These properties are set after the server started, so the test expects them to be read at
    // call time.
    System.setProperty("tableau.auth.required", "true");
    System.setProperty("tableau.password", "s3cret");
    try {
      final StatusRuntimeException refused =
          assertThrows(StatusRuntimeException.class, () -> s_stub.listProtocols(Empty.getDefaultInstance()));
      assertEquals(Status.Code.UNAUTHENTICATED, refused.getStatus().getCode());

      final Metadata headers = new Metadata();
      // The same call with the password in this header is let through.
      headers.put(Metadata.Key.of("tableau-auth", Metadata.ASCII_STRING_MARSHALLER), "s3cret");
      s_stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))
          .listProtocols(Empty.getDefaultInstance());
    } finally {
      System.clearProperty("tableau.auth.required");
      System.clearProperty("tableau.password");
    }
  }

  @Test
  void constructsListsAndClosesAProtocolById() {
    final ConstructProtocolResponse constructed = construct(11, "jdbc:h2:mem:p11");
    assertEquals(11, constructed.getProtocolId());
    assertEquals("H2 JDBC Driver", constructed.getDriverName());
    assertFalse(constructed.getDbmsVersion().isEmpty());
    // A second construct under the same id, even with another URL, returns an equal response.
    assertEquals(constructed, construct(11, "jdbc:h2:mem:other"));
    assertTrue(listIds().contains(11L));
    assertTrue(s_stub.isConnected(IsConnectedRequest.newBuilder().setProtocolId(11).setTimeoutSeconds(5).build())
        .getConnected());

    s_stub.closeProtocol(ProtocolId.newBuilder().setProtocolId(11).build());
    assertFalse(listIds().contains(11L));
    final StatusRuntimeException unknown = assertThrows(StatusRuntimeException.class,
        () -> s_stub.isConnected(IsConnectedRequest.newBuilder().setProtocolId(11).build()));
    // Once closed, the id is unknown, and the call fails with SQL state 01002 in the trailer.
    assertEquals("01002", unknown.getTrailers().get(ProtocolServiceImpl.SQL_STATE));
  }

  @Test
  void runsAQueryAndStreamsItsRows() {
    construct(12, "jdbc:h2:mem:p12");
    final List<DataStream.Row> rows = rows(12, "SELECT X, 'row ' || X FROM SYSTEM_RANGE(1, 3)");
    assertEquals(3, rows.size());
    assertEquals(3, rows.get(2).getValues(0).getI());
    assertEquals("row 2", rows.get(1).getValues(1).getStr());

    final StatusRuntimeException failed = assertThrows(StatusRuntimeException.class,
        () -> rows(12, "SELECT * FROM NO_SUCH_TABLE"));
    // The driver's SQL state for a missing table reaches the client in the trailer.
    assertEquals("42S04", failed.getTrailers().get(ProtocolServiceImpl.SQL_STATE));
  }

  @Test
  void readsQueryMetadataAndDialectProperties() {
    construct(13, "jdbc:h2:mem:p13");
    final ProtobufMetadata.MetadataMessage metadata = s_stub.readMetadata(ReadMetadataRequest.newBuilder()
        .setProtocolId(13).setQuery("SELECT 1 AS N, 'a' AS S").build());
    assertEquals(List.of("N", "S"), metadata.getFieldsList().stream()
        .map(ProtobufMetadata.MetadataField::getName).collect(Collectors.toList()));
    // The integer literal is reported as LONG.
    assertEquals("LONG", metadata.getFields(0).getProtobufType());

    final String json = s_stub.getDialectProperties(ProtocolId.newBuilder().setProtocolId(13).build()).getJson();
    // The JSON carries the identifier quote string, which for H2 is a double quote.
    assertTrue(json.contains("\"identifier_quote_string\":\"\\\"\""), json);
  }

  @Test
  void cancelsARunningQuery() throws Exception {
    construct(15, "jdbc:h2:mem:p15");
    // The query runs on another thread and is expected to fail; the test thread cancels it.
    final CompletableFuture<StatusRuntimeException> running = CompletableFuture.supplyAsync(() -> assertThrows(
        StatusRuntimeException.class, () -> rows(15, LONG_QUERY)));
    // Gives the query time to start before the cancel is sent.
    Thread.sleep(500);
    s_stub.cancelQuery(ProtocolId.newBuilder().setProtocolId(15).build());
    // 57014 is the standard SQL state for a cancelled statement; the wait is bounded at 30
    // seconds.
    assertEquals("57014", running.get(30, TimeUnit.SECONDS).getTrailers().get(ProtocolServiceImpl.SQL_STATE));
  }

  @Test
  void orphansABusyProtocolOnCloseAndTimesOutItsQuery() throws Exception {
    construct(16, "jdbc:h2:mem:p16");
    final Metadata headers = new Metadata();
    // A 2000 ms query timeout, sent as a header on this call only.
    headers.put(Metadata.Key.of("tableau-jdbc-query-timeout-ms", Metadata.ASCII_STRING_MARSHALLER), "2000");
    final CompletableFuture<StatusRuntimeException> running = CompletableFuture.supplyAsync(() -> assertThrows(
        StatusRuntimeException.class, () -> s_stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers))
            .runQuery(RunQueryRequest.newBuilder().setProtocolId(16).setQuery(LONG_QUERY).build()).next()));
    Thread.sleep(500);
    // Closing while the query runs removes the id from the list at once, and the running query
    // then ends with 57014 within the wait.
    s_stub.closeProtocol(ProtocolId.newBuilder().setProtocolId(16).build());
    assertFalse(listIds().contains(16L));
    assertEquals("57014", running.get(30, TimeUnit.SECONDS).getTrailers().get(ProtocolServiceImpl.SQL_STATE));
  }

  @Test
  void insertsColumnBuffersThroughTheDataInserter() {
    construct(14, "jdbc:h2:mem:p14");
    rows(14, "CREATE TABLE T (N INT)");
    final ProtobufMetadata.MetadataMessage parameters = s_stub.makeDataInserter(
        MakeDataInserterRequest.newBuilder().setProtocolId(14).setSql("INSERT INTO T VALUES (?)").build());
    // The inserter's parameter metadata keeps the column's JDBC type code.
    assertEquals(java.sql.Types.INTEGER, parameters.getFields(0).getRemoteType());

    // Three rows, the second null: magic, row count, value bytes, null flags, values.
    final ByteBuffer column = ByteBuffer.allocate(23).order(ByteOrder.nativeOrder());
    // 23 bytes: a 12-byte header of three ints, 3 null flags, and two 4-byte values for the two
    // non-null rows; the null row takes no value bytes.
    column.putInt(0x74626C6F).putInt(3).putInt(8).put(new byte[] {0, 1, 0}).putInt(7).putInt(9);
    assertTrue(s_stub.insertData(InsertDataRequest.newBuilder().setProtocolId(14).setStreamIndex(0)
        .addColumns(ByteString.copyFrom(column.array())).setRowCount(3).build()).getAllInserted());

    final List<DataStream.Row> rows = rows(14, "SELECT N FROM T");
    assertEquals(7, rows.get(0).getValues(0).getI());
    // The flagged row reads back as NULL and 9 lands in the third row, so the values skip null
    // rows.
    assertEquals(DataStream.Value.ValueCase.VALUE_NOT_SET, rows.get(1).getValues(0).getValueCase());
    assertEquals(9, rows.get(2).getValues(0).getI());
  }
}
