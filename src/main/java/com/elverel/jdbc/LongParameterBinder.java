/*
 * Binds a parameter from the column's next value read as a long, via setLong.
 */
package com.elverel.jdbc;

class LongParameterBinder extends ParameterBinder {
   @Override
   void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      long parameterValue = columnSource.getLong();
      statement.setLong(parameterIndex, parameterValue);
   }
}
