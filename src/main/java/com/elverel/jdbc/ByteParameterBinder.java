/*
 * Reads the next column value as a byte and binds it to the statement's parameter.
 */
package com.elverel.jdbc;

class ByteParameterBinder extends ParameterBinder {
   @Override
   void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      byte parameterValue = columnSource.getByte();
      statement.setByte(parameterIndex, parameterValue);
   }
}
