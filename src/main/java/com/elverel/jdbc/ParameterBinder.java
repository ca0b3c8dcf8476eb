/*
 * Binds one column's next value to one prepared-statement parameter. newInstance picks a subclass
 * from the parameter's SQL type and fills in statement, index and type; each bindParameter call
 * then sets a null or hands off to the subclass's typed read.
 */
package com.elverel.jdbc;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

// Binds the next value of a column to one parameter of a prepared statement.
abstract class ParameterBinder {
   PreparedStatement statement;
   int parameterIndex;
   int sqlType;

   void bindParameter(ColumnSource columnSource) throws Exception {
      if (columnSource.isNextNull()) {
         statement.setNull(parameterIndex, sqlType);
         // The null is still read, so the column moves on to its next row just as a non-null read
         // would.
         columnSource.getNull();
      } else {
         bindParameterNonNull(columnSource);
      }
   }

   abstract void bindParameterNonNull(ColumnSource columnSource) throws Exception;

   // Pick the binder for the type of the 1-based parameter index.
   static ParameterBinder newInstance(PreparedStatement statement, ParameterMetaData metadata,
      int index, boolean coerceIntToBool) throws SQLException {
      int sqlType = metadata.getParameterType(index);
      ParameterBinder binder;
      switch (sqlType) {
      case Types.TINYINT:
         binder = new ByteParameterBinder();
         break;
      case Types.SMALLINT:
         binder = new ShortParameterBinder();
         break;
      case Types.INTEGER:
      // BOOLEAN and BIT parameters go through the int binder, which receives the coerceIntToBool
      // flag.
      case Types.BOOLEAN:
      case Types.BIT:
         binder = new IntParameterBinder(coerceIntToBool);
         break;
      case Types.BIGINT:
         binder = new LongParameterBinder();
         break;
      case Types.REAL:
         binder = new FloatParameterBinder();
         break;
      case Types.FLOAT:
      case Types.DOUBLE:
      // DECIMAL and NUMERIC are bound as double as well.
      case Types.DECIMAL:
      case Types.NUMERIC:
         binder = new DoubleParameterBinder();
         break;
      default:
         // Any other type, dates included, binds as a string.
         binder = new StringParameterBinder();
      }
      binder.statement = statement;
      binder.parameterIndex = index;
      binder.sqlType = sqlType;
      return binder;
   }
}
