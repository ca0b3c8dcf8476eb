/*
 * Binds a parameter from the column's next value read as a short, via setShort.
 */
package com.elverel.jdbc;

class ShortParameterBinder extends ParameterBinder {
   @Override
   void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      short parameterValue = columnSource.getShort();
      statement.setShort(parameterIndex, parameterValue);
   }
}
