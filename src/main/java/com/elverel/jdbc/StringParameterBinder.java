/*
 * Binds a parameter from the column's next value read as a String, via setString.
 */
package com.elverel.jdbc;

class StringParameterBinder extends ParameterBinder {
   @Override
   void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      String parameterValue = columnSource.getString();
      statement.setString(parameterIndex, parameterValue);
   }
}
