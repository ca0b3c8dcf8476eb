/*
 * Receives rows of typed values. Each add call appends one value and returns the sink so calls can
 * be chained, and next() ends the row.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface DataValueSink {

    DataValueSink addLong(long value) throws Exception;

    DataValueSink addDouble(double value) throws Exception;

    DataValueSink addBoolean(boolean value) throws Exception;

    DataValueSink addString(String value) throws Exception;

    DataValueSink addByteString(ByteString value) throws Exception;

    DataValueSink addBytes(ByteString value) throws Exception;

    DataValueSink addLargeValue(ByteString value, DataStream.LargeValue.ValueStatus status)
            throws Exception;

    DataValueSink addTimestamp(Timestamp value) throws Exception;

    DataValueSink addTime(Time value) throws Exception;

    DataValueSink addDate(Date value) throws Exception;

    DataValueSink addNull() throws Exception;

    DataValueSink setStatus(DataStream.Row.RowStatus status) throws Exception;

    /**
     * In BlockBuilder, next() moves the current row into the block, and values added afterwards
     * start a new row.
     */
    void next() throws Exception;

    void close() throws Exception;
}
