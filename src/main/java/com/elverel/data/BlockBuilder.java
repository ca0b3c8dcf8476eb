/*
 * Collects values written through the DataValueSink calls into protobuf DataStream rows and
 * blocks, and keeps a rough byte estimate of the block. Each add call builds a Value from a shared
 * builder and appends it to the current row, and next() moves that row into the block and clears
 * it. getBlock() returns the finished rows and resets the block and the estimate, so a caller can
 * cut a block once getEstimatedSize() passes its limit. The encode and decode helpers turn JDBC
 * timestamp, date and time values into longs or ints and back.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;

public class BlockBuilder implements DataValueSink {

    DataStream.Block.Builder blockBuilder = DataStream.Block.newBuilder();
    DataStream.Row.Builder rowBuilder = DataStream.Row.newBuilder();
    /**
     * All add methods share one Value builder, and each value is built at once, so later calls do
     * not change values already added to a row.
     */
    DataStream.Value.Builder valueBuilder = DataStream.Value.newBuilder();
    DataStream.Timestamp.Builder timestampBuilder = DataStream.Timestamp.newBuilder();
    DataStream.Date.Builder dateBuilder = DataStream.Date.newBuilder();
    DataStream.Time.Builder timeBuilder = DataStream.Time.newBuilder();
    DataStream.LargeValue.Builder largeValueBuilder = DataStream.LargeValue.newBuilder();
    /**
     * Approximate wire size of the rows in the block. Every add call and next() raise it, and only
     * getBlock() resets it.
     */
    int estimatedSizeInBytes = 0;
    /**
     * Overhead charged on top of each value's payload, so addSizeForValue(8) adds 12.
     */
    final static int FIXED_SIZE_FOR_VALUE = 4;

    @Override
    public void next() throws Exception {
        blockBuilder.addRows(rowBuilder.build());
        // Each finished row is charged 3 bytes of framing on top of its values.
        estimatedSizeInBytes += 3;
        rowBuilder.clear();
    }

    @Override
    public DataValueSink addLong(long value) throws Exception {
        rowBuilder.addValues(valueBuilder.setI(value).build());
        addSizeForValue(8);
        return this;
    }

    @Override
    public DataValueSink setStatus(DataStream.Row.RowStatus s) throws Exception {
        rowBuilder.setStatus(s);
        // The row status is charged like a 4-byte value, which adds 8 in total.
        addSizeForValue(4);
        return this;
    }

    @Override
    public DataValueSink addBytes(ByteString value) throws Exception {
        rowBuilder.addValues(valueBuilder.setBt(value).build());
        addSizeForStringValue(value.size());
        return this;
    }

    @Override
    public DataValueSink addLargeValue(ByteString value, DataStream.LargeValue.ValueStatus s) throws Exception {
        largeValueBuilder.setBt(value).setStatus(s);
        valueBuilder.setLv(largeValueBuilder.build());
        rowBuilder.addValues(valueBuilder.build());
        addSizeForStringValue(value.size());
        // A large value costs its length plus 6, and then 8 more here, so a 100-byte value adds
        // 114.
        addSizeForValue(FIXED_SIZE_FOR_VALUE); // large values have more info and should be counted
        return this;
    }

    private void addSizeForValue(int size) {
        estimatedSizeInBytes += size + FIXED_SIZE_FOR_VALUE;
    }

    private void addSizeForStringValue(int size) {
        estimatedSizeInBytes += size + FIXED_SIZE_FOR_VALUE + 2; // need extra 2 for strings
    }

    @Override
    public DataValueSink addDouble(double value) throws Exception {
        rowBuilder.addValues(valueBuilder.setD(value).build());
        addSizeForValue(8);
        return this;
    }

    @Override
    public DataValueSink addBoolean(boolean value) throws Exception {
        rowBuilder.addValues(valueBuilder.setB(value).build());
        addSizeForValue(1);
        return this;
    }

    @Override
    public DataValueSink addString(String value) throws Exception {
        rowBuilder.addValues(valueBuilder.setStr(value).build());
        // Charges 4 bytes per char as a ceiling for the encoded size, so "abc" adds 12 + 4 + 2 =
        // 18.
        addSizeForStringValue(value.length() * 4);
        return this;
    }

    @Override
    public DataValueSink addByteString(ByteString value) throws Exception {
        rowBuilder.addValues(valueBuilder.setStrBytes(value).build());
        addSizeForStringValue(value.size());
        return this;
    }

    @Override
    public DataValueSink addTimestamp(Timestamp value) throws Exception {
        timestampBuilder.setValue(encodeTimestamp(value));
        valueBuilder.setTs(timestampBuilder.build());
        rowBuilder.addValues(valueBuilder.build());
        addSizeForValue(8);
        return this;
    }

    @Override
    public DataValueSink addTime(Time value) throws Exception {
        timeBuilder.setValue(encodeTime(value));
        valueBuilder.setT(timeBuilder.build());
        rowBuilder.addValues(valueBuilder.build());
        addSizeForValue(4);
        return this;
    }

    @Override
    public DataValueSink addDate(Date value) throws Exception {
        dateBuilder.setValue(encodeDate(value));
        valueBuilder.setDt(dateBuilder);
        rowBuilder.addValues(valueBuilder.build());
        addSizeForValue(8);
        return this;
    }

    long encodeTimestamp(Timestamp timestamp) {
        long secondsAndMilliPart = timestamp.getTime();
        // Timestamp.getTime() already holds the milliseconds, so only the microseconds inside the
        // current millisecond are added. For 1 s with nanos 500123000 the result is 1500 * 1000 +
        // 123 = 1500123 microseconds, and any sub-microsecond nanos are dropped.
        long microsPart = timestamp.getNanos() % 1000000 / 1000;
        return secondsAndMilliPart * 1000 + microsPart;
    }

    public Timestamp decodeTimestamp(long timestampLong) {
        // This is the microsecond part within the second, moved into 0..999999 for negative
        // inputs. For -1 µs, -1 becomes 999999.
        int milliAndMicroPart = (int) (timestampLong % 1000000L);
        milliAndMicroPart =
                milliAndMicroPart < 0 ? 1000000 + milliAndMicroPart : milliAndMicroPart;
        // Between -1000 and 0, integer division gives 0 ms, which would put the time in second 0.
        // Using -1 ms keeps it in second -1, and setNanos then replaces the whole fraction, so -1
        // gives second -1 plus 999999000 ns.
        long millisSinceEpoch =
                timestampLong > -1000 && timestampLong < 0 ? -1 : timestampLong / 1000;
        Timestamp ts = new Timestamp(millisSinceEpoch);
        ts.setNanos(milliAndMicroPart * 1000);
        return ts;
    }

    long encodeDate(java.sql.Date date) {
        // Seconds since the epoch. Integer division drops any milliseconds, so decodeDate returns
        // the date at a whole second.
        return date.getTime() / 1000;
    }

    public Date decodeDate(long dateLong) {
        return new Date(dateLong * 1000);
    }

    int encodeTime(java.sql.Time time) {
        LocalTime local = time.toLocalTime();
        // Seconds since midnight, from 0 to 86399. Time.toLocalTime carries no fraction, so
        // milliseconds are lost.
        return local.getHour() * 3600 + local.getMinute() * 60 + local.getSecond();
    }

    public Time decodeTime(int timeInt) {
        // ofSecondOfDay throws DateTimeException for values outside 0 to 86399.
        LocalTime local = LocalTime.ofSecondOfDay(timeInt);
        return Time.valueOf(local);
    }

    @Override
    public DataValueSink addNull() throws Exception {
        // Clearing leaves no field set, and that empty Value is how a null is written. The next
        // add call sets its own field again.
        valueBuilder.clear();
        rowBuilder.addValues(valueBuilder.build());
        // A null still costs the 4-byte overhead.
        addSizeForValue(0);
        return this;
    }

    @Override
    public void close() throws Exception {
    }

    public DataStream.Block getBlock() {
        // Values added since the last next() are not in this block. They stay in rowBuilder and go
        // into the following block.
        DataStream.Block block = blockBuilder.build();
        blockBuilder.clear();
        estimatedSizeInBytes = 0;
        return block;
    }

    public int getEstimatedSize() {
        return estimatedSizeInBytes;
    }
}
