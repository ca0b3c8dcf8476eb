/*
 * Reads the next column value as a double and binds it to the statement's parameter.
 */
package com.elverel.jdbc;

class DoubleParameterBinder extends ParameterBinder {
   @Override
   void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      double parameterValue = columnSource.getDouble();
      statement.setDouble(parameterIndex, parameterValue);
   }
}
