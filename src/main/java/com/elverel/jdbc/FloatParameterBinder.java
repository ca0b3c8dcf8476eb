/*
 * Reads the next column value as a float and binds it to the statement's parameter.
 */
package com.elverel.jdbc;

class FloatParameterBinder extends ParameterBinder {
   @Override
   void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      float parameterValue = columnSource.getFloat();
      statement.setFloat(parameterIndex, parameterValue);
   }
}
