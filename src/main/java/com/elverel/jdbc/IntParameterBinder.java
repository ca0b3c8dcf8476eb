/*
 * Reads the next column value as an int and binds it to the statement's parameter, as a boolean
 * when that parameter's SQL type is BOOLEAN and the constructor enabled coercion.
 */
package com.elverel.jdbc;

import java.sql.Types;

class IntParameterBinder extends ParameterBinder {
  protected boolean coerceIntToBool;

  public IntParameterBinder(boolean coerceIntToBool) {
    super();
    this.coerceIntToBool = coerceIntToBool;
  }

  @Override
  void bindParameterNonNull(ColumnSource columnSource) throws Exception {
    int parameterValue = columnSource.getInt();
    if (sqlType == Types.BOOLEAN && coerceIntToBool) {
      bindIntToBoolean(parameterValue);
    } else {
      statement.setInt(parameterIndex, parameterValue);
    }
  }

  /**
   * Only 1 and 0 map to true and false; for any other value no setter is called here.
   */
  void bindIntToBoolean(int parameterValue) throws Exception {
      if (parameterValue == 1) {
         statement.setBoolean(parameterIndex, true);
      } else if (parameterValue == 0) {
         statement.setBoolean(parameterIndex, false);
      }
  }
}
