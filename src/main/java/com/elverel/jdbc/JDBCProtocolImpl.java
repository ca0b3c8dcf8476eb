/*
 * Runs queries and metadata lookups over a single JDBC connection opened in the constructor.
 * runQuery prepares, binds and executes a statement, records it for cancelQuery, and hands
 * statement and result set to a JDBCDataValueSource inside a ProtobufResultSet, which then owns
 * both. Metadata comes from the driver's ResultSetMetaData, either from the prepared statement or
 * from a one-row run, through toMetadata. Catalog and schema set by readMetadata stay on the
 * connection for later calls.
 */
package com.elverel.jdbc;

import com.elverel.auth.KerberosContext;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.util.DataConnectionAttributes;
import com.elverel.util.LogHelpers;

import java.io.StringReader;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A protocol over one JDBC connection: queries, their metadata, batch inserts and the SQL dialect.
 */
public class JDBCProtocolImpl extends Protocol {
  private static final Logger LOGGER = LoggerFactory.getLogger(JDBCProtocolImpl.class);

  // The authentication attribute's value for Kerberos, and the workgroup auth mode that impersonates.
  static final String AUTH_INTEGRATED = "auth-integrated";
  static final String AUTH_MODE_KERBEROS_IMPERSONATE = "kerberos-impersonate";

  private final Connection connection;
  /**
   * The data connection attributes, read again by runQuery for the fetch size.
   */
  private final HashMap<String, String> attributes;
  // The statement of the running query, for cancelQuery.
  private volatile Statement currentStatement;

  /**
   * Connects to url with the properties, plus the ones in the jdbcproperties attribute
   * (one key=value a line). With integrated authentication it connects as the Kerberos subject.
   */
  public JDBCProtocolImpl(String url, HashMap<String, String> properties, HashMap<String, String> attributes,
      long protocolId) throws Exception {
    super(protocolId);
    this.attributes = attributes;
    // Passed properties go in first; jdbcproperties lines loaded after them replace any same key,
    // so a line fetchSize=500 overrides a passed fetchSize.
    Properties info = new Properties();
    info.putAll(properties);
    String jdbcProperties = attributes.get(DataConnectionAttributes.ATTR_JDBC_PROPERTIES);
    if (jdbcProperties != null) {
      info.load(new StringReader(jdbcProperties));
    }
    LOGGER.info("Connecting to {} with properties {}", LogHelpers.getSanitizedConnectString(url),
        LogHelpers.getSanitizedProperties(info));

    if (AUTH_INTEGRATED.equals(attributes.get(DataConnectionAttributes.ATTR_AUTHENTICATION))) {
      connection = connectWithKerberos(url, info);
    } else {
      connection = JDBCDriverManager.getConnection(url, info);
    }
  }

  private Connection connectWithKerberos(String url, Properties info) throws Exception {
    loadJAASConfiguration();
    boolean impersonate =
        AUTH_MODE_KERBEROS_IMPERSONATE.equals(attributes.get(DataConnectionAttributes.ATTR_WORKGROUP_AUTH_MODE));
    KerberosContext context = new KerberosContext(info, attributes, impersonate);
    // Drivers that take the credentials as a property name it in gss-token-name.
    String gssTokenName = attributes.get(DataConnectionAttributes.ATTR_GSS_TOKEN_NAME);
    if (gssTokenName != null) {
      // The credentials are passed as a connection property under the driver's own property name.
      info.put(gssTokenName, context.getCredentials());
    }
    try {
      // The driver connects inside Subject.doAs, so its Kerberos login uses the service subject's
      // credentials.
      return Subject.doAs(context.getServiceSubject(),
          (PrivilegedExceptionAction<Connection>) () -> JDBCDriverManager.getConnection(url, info));
    } catch (PrivilegedActionException e) {
      // Unwraps the exception the driver threw, so callers see it rather than the
      // PrivilegedActionException wrapper.
      throw e.getException();
    }
  }

  @Override
  public ProtobufResultSet runQuery(final String query, List<Object> parameters, Optional<Duration> timeout)
      throws Exception {
    PreparedStatement statement = prepare(query, timeout);
    try {
      // Parameters bind in list order to 1-based indexes; setObject leaves the SQL type to the
      // driver, based on each value's class.
      for (int i = 0; i < parameters.size(); i++) {
        statement.setObject(i + 1, parameters.get(i));
      }
      String fetchSizeCustom = attributes.get(DataConnectionAttributes.ATTR_FETCH_SIZE_CUSTOM);
      // A missing or empty fetch-size attribute uses the adaptive maximum; a non-numeric one
      // throws NumberFormatException, which the catch below answers by closing the statement.
      int maxFetchSize = fetchSizeCustom == null || fetchSizeCustom.isEmpty()
          ? FetchSizeHelpers.MAX_ADAPTIVE_FETCH : Integer.parseInt(fetchSizeCustom);
      FetchSizeHelpers.updateFetchSize(statement, false, true, false, maxFetchSize);

      // Set before execute, so cancelQuery can reach a statement that is still executing.
      currentStatement = statement;
      // execute returns false for an update count, leaving no result set and empty metadata, so
      // the source reports no rows.
      ResultSet resultSet = statement.execute() ? statement.getResultSet() : null;
      ProtobufMetadata.MetadataMessage metadata = resultSet == null
          ? ProtobufMetadata.MetadataMessage.getDefaultInstance() : toMetadata(resultSet.getMetaData());
      // From here the JDBCDataValueSource owns the statement and closes it along with the result
      // set.
      return new ProtobufResultSet(metadata, new JDBCDataValueSource(statement, resultSet, metadata));
    } catch (Exception e) {
      // On any failure the statement is closed here, since no source owns it yet.
      statement.close();
      throw e;
    }
  }

  private PreparedStatement prepare(String query, Optional<Duration> timeout) throws SQLException {
    PreparedStatement statement = connection.prepareStatement(query);
    if (timeout.isPresent()) {
      // Fractional seconds are dropped: a timeout of 2.9 seconds sets 2.
      statement.setQueryTimeout((int) timeout.get().getSeconds());
    }
    return statement;
  }

  /**
   * Reads the metadata of a query in the given catalog and schema (when not empty); populateFinal runs
   * the query for the final column types rather than asking the prepared statement.
   */
  @Override
  public ProtobufMetadata.MetadataMessage readMetadata(String querystring, String catalog, String schema,
      boolean populateFinal) throws Exception {
    // Set on the connection itself, so catalog and schema stay in force for later queries.
    if (catalog != null && !catalog.isEmpty()) {
      connection.setCatalog(catalog);
    }
    if (schema != null && !schema.isEmpty()) {
      connection.setSchema(schema);
    }
    // A final populate calls for execution, so it is passed as usePreparedQuery false.
    return readMetadata(querystring, !populateFinal, 0, Optional.empty());
  }

  @Override
  public ProtobufMetadata.MetadataMessage readMetadata(String query, boolean usePreparedQuery, long queryhash,
      Optional<Duration> queryTimeout) throws Exception {
    try (PreparedStatement statement = prepare(query, queryTimeout)) {
      // A driver may return null for a statement it cannot describe without executing; then, or
      // when execution is asked for, the query runs instead.
      ResultSetMetaData metadata = usePreparedQuery ? statement.getMetaData() : null;
      if (metadata != null) {
        return toMetadata(metadata);
      }
      // Limits the run to one row, since only the column descriptions are needed.
      statement.setMaxRows(1);
      try (ResultSet resultSet = statement.executeQuery()) {
        return toMetadata(resultSet.getMetaData());
      }
    }
  }

  static ProtobufMetadata.MetadataMessage toMetadata(ResultSetMetaData metadata) throws SQLException {
    List<JDBCMetadataRecord> records = new ArrayList<JDBCMetadataRecord>();
    for (int i = 1; i <= metadata.getColumnCount(); i++) {
      JDBCMetadataRecord record = new JDBCMetadataRecord();
      record.setOrdinal(i);
      // The label reflects a column alias: SELECT a AS b gives b.
      record.setName(metadata.getColumnLabel(i));
      record.setRemoteType(metadata.getColumnType(i));
      record.setTypeName(metadata.getColumnTypeName(i));
      record.setScale(metadata.getScale(i));
      record.setPrecision(metadata.getPrecision(i));
      // Only columnNoNulls makes a column non-nullable; columnNullableUnknown counts as nullable.
      record.setNullable(metadata.isNullable(i) != ResultSetMetaData.columnNoNulls);
      records.add(record);
    }
    return JDBCMetadataRecord.toProtobuf(records);
  }

  @Override
  public String getDriverVersionString() throws SQLException {
    return connection.getMetaData().getDriverVersion();
  }

  @Override
  public String getServerVersionString() throws SQLException {
    return connection.getMetaData().getDatabaseProductVersion();
  }

  @Override
  public String getDriverName() throws SQLException {
    return connection.getMetaData().getDriverName();
  }

  @Override
  public boolean isConnected(int timeout) throws SQLException {
    return connection.isValid(timeout);
  }

  @Override
  public void close() throws Exception {
    connection.close();
  }

  @Override
  public void cancelQuery() throws Exception {
    // Read once into a local, so the check and the cancel act on the same statement even if
    // runQuery replaces it meanwhile.
    Statement statement = currentStatement;
    if (statement != null && !statement.isClosed()) {
      statement.cancel();
    }
  }

  @Override
  public boolean canCancelQueries() {
    return true;
  }

  @Override
  public DataInserter makeDataInserter(String sql, long queryHash) throws Exception {
    return new DataInserter(connection.prepareStatement(sql), false, false);
  }

  @Override
  public String getDialectProperties() throws Exception {
    DatabaseMetaData metadata = connection.getMetaData();
    JDBCDialectProperties dialect = new JDBCDialectProperties();
    // Reports the highest SQL-92 level the driver claims, tested from full down to entry, else
    // minimum.
    if (metadata.supportsANSI92FullSQL()) {
      dialect.setSQL92Level(JDBCDialectProperties.SQL92_LEVEL.SQL92_FULL);
    } else if (metadata.supportsANSI92IntermediateSQL()) {
      dialect.setSQL92Level(JDBCDialectProperties.SQL92_LEVEL.SQL92_INTERMEDIATE);
    } else if (metadata.supportsANSI92EntryLevelSQL()) {
      dialect.setSQL92Level(JDBCDialectProperties.SQL92_LEVEL.SQL92_ENTRY);
    } else {
      dialect.setSQL92Level(JDBCDialectProperties.SQL92_LEVEL.SQL_MINIMUM);
    }
    dialect.setNumericFunctions(metadata.getNumericFunctions());
    dialect.setStringFunctions(metadata.getStringFunctions());
    dialect.setTimedateFunctions(metadata.getTimeDateFunctions());
    dialect.setSystemFunctions(metadata.getSystemFunctions());
    dialect.setSchemaTerm(metadata.getSchemaTerm());
    dialect.setCatalogTerm(metadata.getCatalogTerm());
    dialect.setSupportOuterJoins(metadata.supportsOuterJoins());
    dialect.setIdentifierQuoteString(metadata.getIdentifierQuoteString());
    dialect.setCatalogSeparator(metadata.getCatalogSeparator());
    dialect.setSupportsMixedCaseQuotedIdentifiers(metadata.supportsMixedCaseQuotedIdentifiers());
    dialect.setSupportsMixedCaseIdentifiers(metadata.supportsMixedCaseIdentifiers());
    return dialect.toJson().toString();
  }
}
