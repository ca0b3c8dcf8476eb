package com.elverel.jdbc;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

// Each column is laid out as follows:
//  [MAGIC] [#NumElements] [#ValueBuffer Size] [isNull array] [valueBuffer]
//
// Magic int : always 0x74626C6F
// #NumElements and #ValueBuffer Size : ints in native byte order.
// isNull: array of #NumElements bytes, 1 marks a null row.
// valueBuffer: encoded values for all of the rows that are non-null.
public class BinaryColumnBuffer implements ColumnSource {
   public static final int MAGIC = 0x74626C6F;
   private static final byte IS_NULL = 1;
   private static final Charset encoding = Charset.forName("UTF-16LE");
   ByteBuffer buffer;
   ByteBuffer valueBuffer;
   ByteBuffer isNullBuffer;
   int sizeValueBuffer;
   int numElements;
   int nullIndex = 0;

   BinaryColumnBuffer(ByteBuffer data) throws Exception {
      // Server sends data using the native byteOrder.
      ByteOrder nativeByteOrder = ByteOrder.nativeOrder();
      buffer = data;
      buffer.order(nativeByteOrder);
      int magic = buffer.getInt();
      if (magic != MAGIC) {
         throw new Exception("Invalid binary format.");
      }
      numElements = buffer.getInt();
      sizeValueBuffer = buffer.getInt();
      // Slice the null flags and the values into separate buffers.
      int startIsNullBuffer = buffer.position();
      int limitIsNullBuffer = startIsNullBuffer + numElements;
      buffer.limit(limitIsNullBuffer);
      isNullBuffer = buffer.slice();
      int startValueBuffer = buffer.limit();
      int limitValueBuffer = startValueBuffer + sizeValueBuffer;
      buffer.position(startValueBuffer);
      buffer.limit(limitValueBuffer);
      valueBuffer = buffer.slice();
      valueBuffer.order(nativeByteOrder);
      isNullBuffer.order(nativeByteOrder);
   }

   // Get the underlying buffer.
   public ByteBuffer getBuffer() {
      return buffer;
   }

   public boolean hasNext() {
      return (valueBuffer.position() < valueBuffer.limit())
       && (nullIndex < numElements);
   }

   public boolean isNextNull() {
      return (isNullBuffer.get(nullIndex) == IS_NULL);
   }

   public byte getByte() {
      byte value = 0;
      if (!isNextNull()) {
         value = valueBuffer.get();
      }
      nullIndex++;
      return value;
   }

   public short getShort() {
      short value = 0;
      if (!isNextNull()) {
         value = valueBuffer.getShort();
      }
      nullIndex++;
      return value;
   }

   public int getInt() {
      int value = 0;
      if (!isNextNull()) {
         value = valueBuffer.getInt();
      }
      nullIndex++;
      return value;
   }

   public long getLong() {
      long value = 0;
      if (!isNextNull()) {
         value = valueBuffer.getLong();
      }
      nullIndex++;
      return value;
   }

   public float getFloat() {
      float value = 0;
      if (!isNextNull()) {
         value = valueBuffer.getFloat();
      }
      nullIndex++;
      return value;
   }

   public double getDouble() {
      double value = 0;
      if (!isNextNull()) {
         value = valueBuffer.getDouble();
      }
      nullIndex++;
      return value;
   }

   public char getChar() {
      char value = 0;
      if (!isNextNull()) {
         value = valueBuffer.getChar();
      }
      nullIndex++;
      return value;
   }

   public String getString() {
      String value = null;
      if (!isNextNull()) {
         // [int32 #bytes] [bytes]
         // length here is in bytes size.
         int strLengthInBytes = valueBuffer.getInt();
         if (strLengthInBytes < 0 || strLengthInBytes > valueBuffer.remaining()) {
            throw new BufferUnderflowException();
         }
         byte[] strBytes = new byte[strLengthInBytes];
         valueBuffer.get(strBytes, 0, strLengthInBytes);
         value = new String(strBytes, encoding);
      }
      nullIndex++;
      return value;
   }

   public void getNull() throws Exception {
      nullIndex++;
   }
}
