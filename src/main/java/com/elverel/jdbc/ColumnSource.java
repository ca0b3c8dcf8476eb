package com.elverel.jdbc;

// A column of values read in row order, as bound by the ParameterBinders.
// Each get* call consumes the next row; a null row reads as 0 (or null).
public interface ColumnSource {
   boolean isNextNull();

   void getNull() throws Exception;

   byte getByte();

   short getShort();

   int getInt();

   long getLong();

   float getFloat();

   double getDouble();

   String getString();
}
