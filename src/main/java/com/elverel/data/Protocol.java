package com.elverel.data;

import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import java.net.URL;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public abstract class Protocol {
  protected long protocolId;

  public Protocol(long protocolId) {
    this.protocolId = protocolId;
  }

  public long getProtocolId() {
    return protocolId;
  }

  public abstract ProtobufResultSet runQuery(final String query, List<Object> parameters, Optional<Duration> timeout) throws Exception;

  /**
   * Check connection state.
   * @param timeout The number of seconds to wait for the operation to complete.
   * @return true if the connection is still alive.
   */
  public boolean isConnected(int timeout) throws SQLException {
    // By default, just return true
    // extensions with expensive connection state management should override
    return true;
  }

  public void close() throws Exception {
    // By default, just ignore the close request,
    // extensions with session state or expensive connection state management should override
  }

  public void cancelQuery() throws Exception {
    // By default, just ignore the cancel request.
    // Extensions should override and implement cancellation for this connection if supported, and override canCancelQueries() to
    // indicate support.
    // This call must be handled concurrently by a thread different than the one currently executing a query, and should be
    // non-blocking.
    // A cancelled query should be closed with a real exception in the runQuery() call, i.e. SQLException("Statement cancelled").
  }

  public boolean canCancelQueries() {
    // By default, return false.
    return false;
  }

  public boolean hasCapability(String key) {
    // By default, return false.
    return false;
  }

  public abstract ProtobufMetadata.MetadataMessage readMetadata(String querystring, String catalog, String schema, boolean populateFinal)
      throws Exception;

  public ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery, long queryhash, Optional<Duration> queryTimeout) throws Exception {
    throw new UnsupportedOperationException("Unsupported operation readMetadata");
  }

  public void loadJAASConfiguration() throws Exception {
    URL jaasURL = getClass().getResource("/jaas.conf");

    if(jaasURL == null) {
      throw new Exception("Couldn't find JAAS configuration.");
    } else {
      System.setProperty("java.security.auth.login.config", jaasURL.toExternalForm());
    }
  }

  public String getDriverVersionString() throws SQLException {
    return "";
  }

  public String getServerVersionString() throws SQLException {
    return "";
  }

  public String getDriverName() throws SQLException {
    return "";
  }

  public boolean ignoreMetadataNullability() {
    return false;
  }

  public void setCapability(String key, String value) {
    throw new UnsupportedOperationException("Unsupported operation setCapability");
  }

  public DataInserter makeDataInserter(String sql, long queryHash) throws Exception {
    throw new UnsupportedOperationException("Unsupported operation makeDataInserter");
  }

  public ProtobufResultSet enumerateCatalogs() throws SQLException {
      throw new UnsupportedOperationException("Unsupported operation enumerateCatalogs");
  }

  public ProtobufResultSet enumerateSchemas(String catalog, String schema,
          boolean enableEscapeUnderscoreInNames) throws SQLException {
      throw new UnsupportedOperationException("Unsupported operation enumerateSchemas");
  }

  public ProtobufResultSet enumerateTables(String catalog, String schema,
          String table, boolean bIncludeSystemTables,
          boolean enableEscapeUnderscoreInNames) throws Exception {
      throw new UnsupportedOperationException("Unsupported operation enumerateTables");
  }

  public ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation readForeignKeys");
  }

  public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation readPrimaryKeys");
  }

  public String getDialectProperties() throws Exception {
    throw new UnsupportedOperationException("Unsupported operation getDialectProperties");
  }

  /**
   * Returns false if the driver does not need setClientInfo. Tableau will
   * explicitly call setClientInfo when this function returns true.
   */
  public boolean mustSetClientInfo() {
    return false;
  }

  /**
   * Sets the properties passed in.
   * Used only by the drivers that can obtain these properties.
   * @param infos All properties from the Query Band
   * @throws SQLException
   */
  public void setClientInfo(Map<String, String> infos) throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation setClientInfo");
  }

  /**
   * Gets the client info properties.
   * @throws SQLException
   */
  public Properties getClientInfo() throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation setClientInfo");
  }

  /**
   * Handles any steps needed to cleanly close sessions.
   *
   * @param exception A previous exception that caused the request to be
   *   ended. If the exception should be suppressed and not result in an error
   *   for Jackalope, do not rethrow it.
   */
  public void endQuery(Optional<Exception> exception) throws Exception {
    if (exception.isPresent()) {
      throw exception.get(); // Overriding drivers may ignore an exception instead
    }
  }
}
