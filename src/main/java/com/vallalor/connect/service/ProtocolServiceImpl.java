/*
 * Implements the gRPC protocol service by delegating each call to a protocol that a ProtocolPool
 * holds under a numeric id. Per-protocol calls such as runQuery and insertData go through
 * withProtocol, which takes the protocol's lock, runs the body and turns any exception into an
 * INTERNAL status through toStatus; a protocol whose lock is taken gets ABORTED instead. Data
 * inserters live beside the pool in a map keyed by protocol id: makeDataInserter must run before
 * insertData, and closeProtocol drops the entry. cancelQuery does not go through the lock, so it
 * can reach a query that holds it.
 */
package com.vallalor.connect.service;

import com.elverel.data.Protocol;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;
import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.DialectPropertiesResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.Empty;
import com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.IsConnectedRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.IsConnectedResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.MakeDataInserterRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolId;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadMetadataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.RunQueryRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.RunQueryResponse;
import com.vallalor.connect.grpc.ProtocolServerInterceptor;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ProtocolService over a ProtocolPool. Each call on a protocol holds that protocol's lock;
 * errors go back as statuses, with the SQL state in the "sql-state" trailer.
 */
public class ProtocolServiceImpl extends ProtocolServiceGrpc.ProtocolServiceImplBase {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolServiceImpl.class);

  /**
   * Trailer key under which toStatus puts an SQLException's SQL state, so a client can read the
   * state apart from the message text.
   */
  public static final Metadata.Key<String> SQL_STATE = Metadata.Key.of("sql-state", Metadata.ASCII_STRING_MARSHALLER);

  /**
   * Owns the protocols and their locks; every method here reaches a protocol only through it, by
   * id.
   */
  private final ProtocolPool m_pool = new ProtocolPool();

  // The data inserter of each protocol, made by makeDataInserter and used by insertData.
  private final Map<Long, DataInserter> m_inserters = new ConcurrentHashMap<>();

  /**
   * The body of a withProtocol call: it sends its own onNext answers but must not complete the
   * observer, and any exception it throws is reported as a status.
   */
  private interface ProtocolCall {
    void run(Protocol protocol) throws Exception;
  }

  /**
   * Runs a call on a protocol while holding its lock, then completes the call or answers its error.
   */
  private void withProtocol(long protocolId, StreamObserver<?> observer, ProtocolCall call) {
    // If the lock cannot be taken, another call is running on this protocol; the caller gets
    // ABORTED and the finally below is never entered, so a lock that was never taken is never
    // released.
    if (!m_pool.takeProtocolLock(protocolId)) {
      observer.onError(Status.ABORTED.withDescription(String.format("Protocol %d is busy", protocolId)).asRuntimeException());
      return;
    }
    try {
      // onCompleted only follows a body that returned; a body that threw goes to the catch and
      // gets onError instead, so the observer sees exactly one terminal signal.
      call.run(m_pool.getProtocol(protocolId));
      observer.onCompleted();
    } catch (Exception e) {
      observer.onError(toStatus(e));
    } finally {
      // Released in finally so a failing call still frees the protocol for the next one.
      m_pool.releaseProtocolLock(protocolId);
    }
  }

  /**
   * Logs the failure and builds an INTERNAL status with the exception's message and cause. For an
   * SQLException with state 42000 the trailers carry sql-state: 42000; other exceptions, and
   * SQLExceptions whose state is null, get empty trailers.
   */
  static RuntimeException toStatus(Exception e) {
    LOGGER.error("Protocol call failed.", e);
    final Metadata trailers = new Metadata();
    if (e instanceof SQLException && ((SQLException) e).getSQLState() != null) {
      trailers.put(SQL_STATE, ((SQLException) e).getSQLState());
    }
    return Status.INTERNAL.withDescription(e.getMessage()).withCause(e).asRuntimeException(trailers);
  }

  /**
   * Reads the timeout the interceptor put in the gRPC context of the current call. Missing or
   * empty text means no timeout; otherwise the text is milliseconds, e.g. "30000" becomes a
   * 30-second Duration, and text that is not a number makes Long.parseLong throw.
   */
  private static Optional<Duration> queryTimeout() {
    final Object timeoutMs = ProtocolServerInterceptor.CONTEXT_QUERY_TIMEOUT_MS.get();
    if (timeoutMs == null || timeoutMs.toString().isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(Duration.ofMillis(Long.parseLong(timeoutMs.toString())));
  }

  @Override
  public void constructProtocol(ConstructProtocolRequest request, StreamObserver<ConstructProtocolResponse> observer) {
    // Takes no lock: the protocol only exists once the pool makes it, and its id goes back in the
    // response for the later calls.
    try {
      final Protocol protocol = m_pool.constructProtocol(request.getType(), request.getUrl(),
          request.getPropertiesMap(), request.getAttributesMap());
      // The JDBC version string is passed empty, so the response's driver JDBC version is empty.
      final ConstructProtocolResult result = new ConstructProtocolResult(protocol.getServerVersionString(),
          protocol.getDriverVersionString(), "", protocol.getDriverName(), protocol.getProtocolId());
      observer.onNext(ConstructProtocolResponse.newBuilder()
          .setDbmsVersion(result.getDBMSVersionString())
          .setDriverInternalVersion(result.getDriverInternalVersionString())
          .setDriverJdbcVersion(result.getJDBCVersionString())
          .setDriverName(result.getDriverName())
          .setProtocolId(result.getProtocolId())
          .build());
      observer.onCompleted();
    } catch (Exception e) {
      observer.onError(toStatus(e));
    }
  }

  /**
   * Closes a protocol; one whose lock cannot be had (a call is stuck on it) is orphaned instead.
   */
  @Override
  public void closeProtocol(ProtocolId request, StreamObserver<Empty> observer) {
    final long protocolId = request.getProtocolId();
    // Here the inserter is only removed from the map, not closed, and no lock is released because
    // none was taken; the client is answered as on a normal close.
    if (!m_pool.takeProtocolLock(protocolId)) {
      m_inserters.remove(protocolId);
      m_pool.orphan(protocolId);
      observer.onNext(Empty.getDefaultInstance());
      observer.onCompleted();
      return;
    }
    try {
      // The inserter is closed before the protocol it was made on.
      closeDataInserter(protocolId);
      m_pool.closeProtocol(protocolId);
      observer.onNext(Empty.getDefaultInstance());
      observer.onCompleted();
    } catch (Exception e) {
      observer.onError(toStatus(e));
    } finally {
      m_pool.releaseProtocolLock(protocolId);
    }
  }

  @Override
  public void listProtocols(Empty request, StreamObserver<ListProtocolsResponse> observer) {
    final ListProtocolsResponse.Builder response = ListProtocolsResponse.newBuilder();
    // Takes no protocol lock, so a busy protocol does not hold up the listing.
    for (ProtocolDescription description : m_pool.listProtocols()) {
      response.addProtocolsBuilder().setProtocolId(description.protocolId).setUrl(description.url);
    }
    observer.onNext(response.build());
    observer.onCompleted();
  }

  @Override
  public void isConnected(IsConnectedRequest request, StreamObserver<IsConnectedResponse> observer) {
    // The request's timeout seconds go to the protocol's isConnected, and its boolean is the
    // single response message.
    withProtocol(request.getProtocolId(), observer, protocol -> observer.onNext(
        IsConnectedResponse.newBuilder().setConnected(protocol.isConnected(request.getTimeoutSeconds())).build()));
  }

  /**
   * Streams the query's metadata, then its rows block by block.
   */
  @Override
  public void runQuery(RunQueryRequest request, StreamObserver<RunQueryResponse> observer) {
    withProtocol(request.getProtocolId(), observer, protocol -> {
      LOGGER.info("Running query on protocol {}: {}", protocol.getProtocolId(),
          QueryHelpers.formatQueryForLogs(request.getQuery(), false));
      Exception failure = null;
      try {
        // The first message carries the result set's metadata and each later one a single block,
        // so a client reads the metadata once and then blocks until the stream completes.
        final ProtobufResultSet resultSet = protocol.runQuery(request.getQuery(), new ArrayList<>(), queryTimeout());
        try {
          observer.onNext(RunQueryResponse.newBuilder().setMetadata(resultSet.getMetadata()).build());
          while (resultSet.hasMoreBlocks()) {
            observer.onNext(RunQueryResponse.newBuilder().setBlock(resultSet.nextBlock()).build());
          }
        } finally {
          // Closed even when sending a block fails, before endQuery is reached.
          resultSet.close();
        }
      } catch (Exception e) {
        // A failure from running or streaming is kept, not rethrown, so endQuery always runs and
        // is told of it, or of none through an empty Optional; because it is not rethrown,
        // withProtocol goes on to complete the observer.
        failure = e;
      }
      protocol.endQuery(Optional.ofNullable(failure));
    });
  }

  /**
   * Cancels the query running on a protocol. It takes no lock: the running query holds it.
   */
  @Override
  public void cancelQuery(ProtocolId request, StreamObserver<Empty> observer) {
    try {
      // Any exception from the lookup or the cancel itself is answered through toStatus.
      m_pool.getProtocol(request.getProtocolId()).cancelQuery();
      observer.onNext(Empty.getDefaultInstance());
      observer.onCompleted();
    } catch (Exception e) {
      observer.onError(toStatus(e));
    }
  }

  @Override
  public void readMetadata(ReadMetadataRequest request, StreamObserver<ProtobufMetadata.MetadataMessage> observer) {
    // The catalog, schema and populate-final flag go through unchanged, and the protocol's
    // metadata message is the response as it is.
    withProtocol(request.getProtocolId(), observer, protocol -> observer.onNext(protocol.readMetadata(
        request.getQuery(), request.getCatalog(), request.getSchema(), request.getPopulateFinal())));
  }

  @Override
  public void getDialectProperties(ProtocolId request, StreamObserver<DialectPropertiesResponse> observer) {
    // The dialect properties come back as one JSON string.
    withProtocol(request.getProtocolId(), observer, protocol -> observer.onNext(
        DialectPropertiesResponse.newBuilder().setJson(protocol.getDialectProperties()).build()));
  }

  /**
   * Makes the protocol's data inserter for an INSERT statement, closing its previous one,
   * and answers the statement's parameter metadata.
   */
  @Override
  public void makeDataInserter(MakeDataInserterRequest request, StreamObserver<ProtobufMetadata.MetadataMessage> observer) {
    withProtocol(request.getProtocolId(), observer, protocol -> {
      // Closing the old inserter first keeps at most one per protocol; if that close throws, no
      // new inserter is made.
      closeDataInserter(protocol.getProtocolId());
      final DataInserter inserter = protocol.makeDataInserter(request.getSql(), 0);
      // Stored under the protocol's id so the next insertData on that protocol finds it.
      m_inserters.put(protocol.getProtocolId(), inserter);
      observer.onNext(inserter.getParameterMetadata());
    });
  }

  @Override
  public void insertData(InsertDataRequest request, StreamObserver<InsertDataResponse> observer) {
    withProtocol(request.getProtocolId(), observer, protocol -> {
      final DataInserter inserter = m_inserters.get(protocol.getProtocolId());
      // Without a prior makeDataInserter there is no entry; this SQLException has no SQL state, so
      // toStatus sends it without the sql-state trailer.
      if (inserter == null) {
        throw new SQLException(String.format("Protocol %d has no data inserter", protocol.getProtocolId()));
      }
      // Each request carries one stream index, its columns and a row count; insertData's boolean
      // goes back as allInserted.
      observer.onNext(InsertDataResponse.newBuilder().setAllInserted(
          inserter.insertData(request.getStreamIndex(), request.getColumnsList(), request.getRowCount())).build());
    });
  }

  /**
   * Removed before closing, so the entry is gone even if close throws; close's SQLException goes
   * to the caller.
   */
  private void closeDataInserter(long protocolId) throws SQLException {
    final DataInserter inserter = m_inserters.remove(protocolId);
    if (inserter != null) {
      inserter.close();
    }
  }

  /**
   * Called from the server's shutdown hook; it goes straight to the pool without taking any
   * protocol lock.
   */
  public void closeAllProtocols() {
    m_pool.closeAllProtocols();
  }
}
