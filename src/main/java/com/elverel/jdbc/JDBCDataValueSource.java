package com.elverel.jdbc;

import com.elverel.data.DataValueSource;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.ProtobufType;
import com.elverel.data.generated.ProtobufMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The rows of a JDBC result set, each value read as the object ProtobufResultSet writes
 * for the column's ProtobufType. Closing it closes the result set and its statement.
 */
class JDBCDataValueSource implements DataValueSource {
  private final Statement statement;
  private final ResultSet resultSet;
  private final List<ProtobufMetadata.MetadataField> fields;
  // Whether the result set stands on an unread row; null until it has been moved on.
  private Boolean onRow;

  // @param resultSet the rows, or null for a statement that gave none
  JDBCDataValueSource(Statement statement, ResultSet resultSet, ProtobufMetadata.MetadataMessage metadata) {
    this.statement = statement;
    this.resultSet = resultSet;
    this.fields = metadata.getFieldsList();
  }

  @Override
  public boolean hasMore() throws Exception {
    if (onRow == null) {
      onRow = resultSet != null && resultSet.next();
    }
    return onRow;
  }

  @Override
  public List<Object> getNext() throws Exception {
    if (!hasMore()) {
      throw new NoSuchElementException();
    }
    onRow = null;
    List<Object> row = new ArrayList<Object>(fields.size());
    for (int i = 0; i < fields.size(); i++) {
      Object value = getValue(i + 1, fields.get(i));
      row.add(resultSet.wasNull() ? null : value);
    }
    return row;
  }

  private Object getValue(int column, ProtobufMetadata.MetadataField field) throws Exception {
    switch (ProtobufType.valueOf(field.getProtobufType())) {
    case BOOL:
      return resultSet.getBoolean(column);
    case DATE:
      return resultSet.getDate(column);
    case TIME:
      return resultSet.getTime(column);
    case TIMESTAMP:
      return resultSet.getTimestamp(column);
    case TIMESTAMP_TZ:
      return resultSet.getObject(column, OffsetDateTime.class);
    default:
      int remoteType = field.getRemoteType();
      if (remoteType == Types.LONGVARBINARY || remoteType == Types.BLOB) {
        // Read now, to one byte past what is sent: a driver may close the stream once the next column is read.
        try (InputStream stream = resultSet.getBinaryStream(column)) {
          return stream == null ? null
              : new ByteArrayInputStream(stream.readNBytes(ProtobufResultSet.MAX_LARGE_VALUE_SIZE + 1));
        }
      }
      if (remoteType == Types.CLOB || remoteType == Types.NCLOB) {
        return resultSet.getString(column);
      }
      // SDO_GEOMETRY comes as the driver's Struct, read by LargeValueSerializerFactory.
      return resultSet.getObject(column);
    }
  }

  @Override
  public void close() throws Exception {
    try {
      if (resultSet != null) {
        resultSet.close();
      }
    } finally {
      statement.close();
    }
  }
}
