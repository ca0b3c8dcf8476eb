package com.elverel.jdbc;

import com.elverel.data.ExtendedTypes;
import com.elverel.data.ProtobufType;
import com.elverel.data.SpatialUtility;

import java.lang.management.ManagementFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchSizeHelpers {
  private static final Logger LOGGER =
      LoggerFactory.getLogger(FetchSizeHelpers.class);

  // Default max result buffer size: 15% of the max heap
  public static final String STRING_MAX_BUFFER_SIZE_DEFAULT = "15P";
  public static final long BYTES_MAX_BUFFER_SIZE_DEFAULT =
      (long) (0.15 * ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());

  // Fetch size for spatial data
  public static final int SPATIAL_FETCH_SIZE = Integer.parseInt(System.getProperty(
      "tableau.spatialFetchSize", "25"));

  // If non zero, rather than inferring max precision for unbounded VARCHAR/wide columns, this value will
  // be used as an upper bound for variable length columns.
  public static int ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE = Integer.parseInt(System.getProperty(
      "tableau.adaptiveFetch.optimisticVarColumnSize", "1024"));

  // Max fetch size
  public static final String MAX_ADAPTIVE_FETCH_DEFAULT_STR = "2000";
  public static final int MAX_ADAPTIVE_FETCH = Integer.parseInt(System.getProperty(
     "tableau.adaptiveFetch.maxFetchSize", MAX_ADAPTIVE_FETCH_DEFAULT_STR));
  public static final int MAX_ADAPTIVE_FETCH_DEFAULT = 2000;
  public static final int MAX_ADAPTIVE_FETCH_DEFAULT_SMALL = 1000;
  public static final int MAX_ADAPTIVE_FETCH_DEFAULT_MEDIUM = 4000;
  public static final int MAX_ADAPTIVE_FETCH_DEFAULT_LARGE = 8000;

  public static int getMaxAdaptiveFetchSize(boolean small, boolean medium, boolean large) {
    if (small) {
      return MAX_ADAPTIVE_FETCH_DEFAULT_SMALL;
    } else if (medium) {
      return MAX_ADAPTIVE_FETCH_DEFAULT_MEDIUM;
    } else if (large) {
      return MAX_ADAPTIVE_FETCH_DEFAULT_LARGE;
    }
    return MAX_ADAPTIVE_FETCH;
  }

  /**
   * Calculate and set, if needed, the fetch size for a prepared statement
   *
   * @param statement statement to update fetch size
   */
  public static void updateFetchSize(PreparedStatement statement, boolean useSingleRowFetch, boolean useAdaptiveFetchSize,
      boolean inferMaxLengthOfWideColumns, int maxUserSetFetchSize) {
    try {
      if (useSingleRowFetch) {
        LOGGER.info("Setting fetch size to 1.");
        statement.setFetchSize(1);
        return;
      }

      ResultSetMetaData metadata = statement.getMetaData();
      if (hasSpatialType(metadata) && SPATIAL_FETCH_SIZE > 0) {
        LOGGER.info("Found spatial columns, setting fetch size to {}.", SPATIAL_FETCH_SIZE);
        statement.setFetchSize(SPATIAL_FETCH_SIZE);
      } else if (useAdaptiveFetchSize && maxUserSetFetchSize > 0) {
        int adaptiveFetchSize = getAdaptiveFetchSize(metadata,
            statement.getMaxFieldSize(), inferMaxLengthOfWideColumns, maxUserSetFetchSize);
        if (adaptiveFetchSize != -1) {
          LOGGER.info("Setting adaptive fetch size to {}.", adaptiveFetchSize);
          statement.setFetchSize(adaptiveFetchSize);
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to update fetch size.", ex);
    }
  }

  /**
   * Calculate and set, if needed, the fetch size for a result set
   *
   * @param resultSet to update the fetch size for
   */
  public static void updateFetchSize(ResultSet resultSet, boolean useSingleRowFetch, boolean useAdaptiveFetchSize,
      boolean inferMaxLengthOfWideColumns, int maxUserSetFetchSize) {
    try {
      if (useSingleRowFetch) {
        LOGGER.info("Setting fetch size to 1.");
        resultSet.setFetchSize(1);
        return;
      }

      ResultSetMetaData metadata = resultSet.getMetaData();
      if (hasSpatialType(metadata) && SPATIAL_FETCH_SIZE > 0) {
        LOGGER.info("Found spatial columns, setting fetch size to {}.", SPATIAL_FETCH_SIZE);
        resultSet.setFetchSize(SPATIAL_FETCH_SIZE);
      } else if (useAdaptiveFetchSize && maxUserSetFetchSize > 0) {
        int adaptiveFetchSize = getAdaptiveFetchSize(metadata, 0, inferMaxLengthOfWideColumns,
            maxUserSetFetchSize);
        if (adaptiveFetchSize != -1) {
          LOGGER.info("Setting adaptive fetch size to {}.", adaptiveFetchSize);
          resultSet.setFetchSize(adaptiveFetchSize);
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to update fetch size.", ex);
    }
  }

  /**
   * Set the statement's max field size to twice maxStringLength bytes,
   * unless the result contains spatial columns.
   */
  public static void updateMaxFieldSize(PreparedStatement statement, int maxStringLength) {
    if (statement == null) {
      return;
    }

    try {
      if (!hasSpatialType(statement.getMetaData())) {
        int maxFieldSize = Math.multiplyExact(maxStringLength, 2);
        LOGGER.info("Setting max field size to {} bytes.", maxFieldSize);
        statement.setMaxFieldSize(maxFieldSize);
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to update max field size.", ex);
    }
  }

  // Returns -1 if no adaptive fetch size could be computed.
  static int getAdaptiveFetchSize(ResultSetMetaData metadata, int statementMaxFieldSize,
      boolean inferMaxLengthOfWideColumns, int maxUserSetFetchSize) {
    if (metadata == null) {
      return -1;
    }

    int adaptiveFetchSize = -1;

    try {
      String maxResultBufferSizeStr =
          System.getProperty("java.max.result.buffer.size", STRING_MAX_BUFFER_SIZE_DEFAULT);
      int maxResultBufferSize =
          Math.toIntExact(getMaxResultBufferSizeInBytes(maxResultBufferSizeStr));

      int estimatedMaxRowSize = getEstimatedMaxRowSize(metadata, statementMaxFieldSize,
          inferMaxLengthOfWideColumns);

      // Divide the buffer by the estimated row size scaled by a configurable multiplier
      int rowSizeMultiplier =
          Integer.parseInt(System.getProperty("java.adaptive.fetch.row.size.multiplier", "2"));
      adaptiveFetchSize = Math.max(maxResultBufferSize / (estimatedMaxRowSize * rowSizeMultiplier), 1);

      // Cap the estimated fetch size at the maximum fetch size.
      return Math.min(adaptiveFetchSize, maxUserSetFetchSize);
    } catch (Exception ex) {
      LOGGER.error("Failed to get adaptive fetch size.", ex);
      return -1;
    }
  }

  private static boolean hasSpatialType(ResultSetMetaData metadata) throws SQLException {
    if (metadata == null) {
      return false;
    }

    for (int i = 1; i <= metadata.getColumnCount(); ++i) {
      ProtobufType.fromSQLType(
          metadata.getColumnType(i),
          metadata.getColumnTypeName(i),
          metadata.getPrecision(i), false);

      if (SpatialUtility.isSpatialType(metadata.getColumnTypeName(i))) {
        return true;
      }
    }

    return false;
  }

  // Get the max row size, in bytes. Note that inferMaxLengthOfWideColumns
  // should be set with caution. If there is any JDBC query containing
  // variable length columns, each of which can potentially occupy hundreds
  // of megabytes, the JVM can easily run of OOM.
  static int getEstimatedMaxRowSize(ResultSetMetaData metadata, int statementMaxFieldSize,
      boolean inferMaxLengthOfWideColumns) throws SQLException {
    long maxRowSize = 0;
    for (int i = 1; i <= metadata.getColumnCount(); ++i) {
      long estimatedColumnSize = getEstimatedMaxValueSize(metadata.getColumnType(i),
          metadata.getColumnTypeName(i), metadata.getPrecision(i),
          statementMaxFieldSize, inferMaxLengthOfWideColumns);
      maxRowSize += estimatedColumnSize;
    }

    // The row size is a divisor of the fetch size, so it must be at least 1.
    maxRowSize = Math.max(maxRowSize, 1);

    // Clamp the row size to Integer.MAX_VALUE.
    maxRowSize = Math.min(maxRowSize, Integer.MAX_VALUE);

    return (int) maxRowSize;
  }

  // Get the max column size for a given type, in bytes. Note that
  // inferMaxLengthOfWideColumns should be set with caution. If there is any
  // JDBC query containing variable length columns, each of which can
  // potentially occupy hundreds of megabytes, the JVM can easily run of OOM.
  private static int getEstimatedMaxValueSize(
      int columnType,
      String columnTypeName,
      int maxPrecision,
      int statementMaxFieldSize,
      boolean inferMaxLengthOfWideColumns) {
    int scaleFactor = 2;
    statementMaxFieldSize = statementMaxFieldSize != 0 ? statementMaxFieldSize : Integer.MAX_VALUE;
    switch (columnType)
    {
      // Fixed Length Types
      case Types.BOOLEAN:
        return 1;
      case Types.BIT:
        // A BIT with precision above 1 is treated as a variable length column
        if (maxPrecision > 1) {
          return getByteSizeForVariableLengthColumn(maxPrecision, statementMaxFieldSize, scaleFactor,
              inferMaxLengthOfWideColumns);
        }
        return 1;
      case Types.TINYINT:
        return 1;
      case Types.SMALLINT:
        return 2;
      case Types.INTEGER:
      case Types.REAL:
        return 4;
      case Types.BIGINT:
      case Types.DOUBLE:
      case Types.FLOAT:
        return 8;
      case Types.DECIMAL:
      case Types.NUMERIC:
        return 32;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
      case Types.TIME_WITH_TIMEZONE:
      case Types.TIMESTAMP_WITH_TIMEZONE:
      // Vendor-specific timestamp types
      case ExtendedTypes.TYPES_TIMESTAMP_WITH_TIMEZONE_SQL_CODE:
      case ExtendedTypes.TYPES_TIMESTAMP_WITH_LOCAL_TIMEZONE_SQL_CODE:
        return 32;

      // Variable length textual fields
      case Types.BLOB:
      case Types.CHAR:
      case Types.NCHAR:
      case Types.VARCHAR:
      case Types.NVARCHAR:
        default:
        // Types reported only by name are matched here; everything else is
        // sized as a variable length column.
        if (columnTypeName.equals("TIMESTAMP WITH TIME ZONE") ||
            columnTypeName.equals("TIME WITH TIME ZONE")) {
          return 32;
        } else {
          return getByteSizeForVariableLengthColumn(maxPrecision, statementMaxFieldSize, scaleFactor,
              inferMaxLengthOfWideColumns);
        }
    }
  }

  private static int getByteSizeForVariableLengthColumn(int maxPrecision, int statementMaxFieldSize, int scaleFactor,
      boolean inferMaxLengthForUnboundColumns) {
    // A non-positive precision means the column is unbounded
    maxPrecision = maxPrecision <= 0 ? Integer.MAX_VALUE : maxPrecision;
    if (ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE > 0) {
      return Math.min(maxPrecision, ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE);
    }

    if (maxPrecision != Integer.MAX_VALUE) {
      return Math.multiplyExact(maxPrecision, scaleFactor);
    }

    return inferMaxLengthForUnboundColumns ? statementMaxFieldSize : Integer.MAX_VALUE;
  }

  private static long getMaxResultBufferSizeInBytes(String maxResultBufferSizeStr)
      throws Exception {
    if (maxResultBufferSizeStr == null || maxResultBufferSizeStr.isEmpty()) {
      return BYTES_MAX_BUFFER_SIZE_DEFAULT;
    }

    // Strip the unit suffix
    String numberPart =
        maxResultBufferSizeStr.substring(0, maxResultBufferSizeStr.length() - 1);

    long maxResultBufferSizeInBytes = BYTES_MAX_BUFFER_SIZE_DEFAULT;
    long sizePower = 1;
    long CONVERSION = 1000;
    char sizeSuffix = maxResultBufferSizeStr.charAt(maxResultBufferSizeStr.length() - 1);

    switch (sizeSuffix)
    {
      case 'T':
      case 't':
        sizePower *= CONVERSION;
      case 'G':
      case 'g':
        sizePower *= CONVERSION;
      case 'M':
      case 'm':
        sizePower *= CONVERSION;
      case 'K':
      case 'k':
        sizePower *= CONVERSION;
        maxResultBufferSizeInBytes = (Integer.parseInt(numberPart) * sizePower);
        LOGGER.info("Setting max result buffer size to {}{}, {} bytes.",
            numberPart, sizeSuffix, maxResultBufferSizeInBytes);
        break;
      case 'P':
      case 'p':
      case '%':
        if (maxResultBufferSizeStr.length() > 1) {
          double  percent = Double.parseDouble(numberPart) / 100;
          long maxMem = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
          // Use at most 90% of the heap
          if (percent > .9) {
            maxResultBufferSizeInBytes  = (long)(.9 * maxMem);
          } else {
            maxResultBufferSizeInBytes = (long)(percent * maxMem);
          }
          LOGGER.info("Setting max result buffer size to {} bytes, {}% of the max heap size.",
              maxResultBufferSizeInBytes, numberPart);
        }
        break;
      default:
        maxResultBufferSizeInBytes  = BYTES_MAX_BUFFER_SIZE_DEFAULT;
        LOGGER.error(
            "Cannot parse MAX_RESULT_BUFFER_SIZE. Using {} bytes as the default value.",
            maxResultBufferSizeInBytes);
        break;
    }

    return maxResultBufferSizeInBytes;
  }
}
