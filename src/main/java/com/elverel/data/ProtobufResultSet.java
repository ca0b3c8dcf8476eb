/*
 * Turns rows from a DataValueSource into blocks of column values. The constructor maps each
 * metadata field to a ProtobufType by position. nextBlock pulls rows and passes each value to
 * addValue, which picks a BlockBuilder call by the value's Java class first and the column type
 * second. Large values are gathered through a LargeValueSerializer by addLargeValue. All calls
 * share one builder, so nextBlock calls must not overlap, and close releases only the source.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

import java.io.InputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a query: its column metadata, and its rows as blocks built by BlockBuilder
 * from a DataValueSource. Each value is written by its column's ProtobufType.
 */
public class ProtobufResultSet {
    // A block is cut once its estimated size reaches this many bytes.
    public static final int MAX_BLOCK_SIZE = 1024 * 1024;
    // A large value is sent whole up to this many bytes; past it, it is cut and marked PARTIAL.
    public static final int MAX_LARGE_VALUE_SIZE = 16 * 1024 * 1024;
    /**
     * Large values are read in pieces of at most this many bytes; 256 full pieces reach
     * MAX_LARGE_VALUE_SIZE.
     */
    static final int LARGE_VALUE_CHUNK_SIZE = 64 * 1024;

    private final ProtobufMetadata.MetadataMessage metadata;
    private final DataValueSource source;
    /**
     * Parallel to the metadata fields: types.get(i) is the type of column i in every row.
     */
    private final List<ProtobufType> types = new ArrayList<ProtobufType>();
    private final BlockBuilder builder = new BlockBuilder();

    public ProtobufResultSet(ProtobufMetadata.MetadataMessage metadata, DataValueSource source) {
        this.metadata = metadata;
        this.source = source;
        for (ProtobufMetadata.MetadataField field : metadata.getFieldsList()) {
            // Enum.valueOf throws IllegalArgumentException when a field names no ProtobufType
            // constant.
            types.add(ProtobufType.valueOf(field.getProtobufType()));
        }
    }

    public ProtobufMetadata.MetadataMessage getMetadata() {
        return metadata;
    }

    public boolean hasMoreBlocks() throws Exception {
        return source.hasMore();
    }

    /**
     * Reads rows from the source until the block is full or the source is done.
     */
    public DataStream.Block nextBlock() throws Exception {
        // The size is checked before each row, so a block can pass MAX_BLOCK_SIZE by up to one
        // row; an exhausted source yields whatever the builder holds.
        while (builder.getEstimatedSize() < MAX_BLOCK_SIZE && source.hasMore()) {
            List<Object> row = source.getNext();
            for (int i = 0; i < row.size(); i++) {
                addValue(types.get(i), row.get(i));
            }
            // Ends the row once all its values are added.
            builder.next();
        }
        return builder.getBlock();
    }

    void addValue(ProtobufType type, Object value) throws Exception {
        if (value == null) {
            builder.addNull();
        } else if (value instanceof InputStream) {
            addLargeValue(new InputStreamSerializerAdapter((InputStream) value, false));
        } else if (value instanceof byte[]) {
            builder.addBytes(ByteString.copyFrom((byte[]) value));
        } else {
            switch (type) {
            case LONG:
                // Any Number is accepted; a BigDecimal 2.7 in a LONG column is written as 2.
                builder.addLong(((Number) value).longValue());
                break;
            case DOUBLE:
                builder.addDouble(((Number) value).doubleValue());
                break;
            case BOOL:
                builder.addBoolean((Boolean) value);
                break;
            case DATE:
                // Both LocalDate and java.sql.Date are accepted; any other class fails the cast.
                builder.addDate(value instanceof LocalDate ? Date.valueOf((LocalDate) value) : (Date) value);
                break;
            case TIME:
                builder.addTime(value instanceof LocalTime ? Time.valueOf((LocalTime) value) : (Time) value);
                break;
            case TIMESTAMP:
            case TIMESTAMP_TZ:
                builder.addTimestamp(toTimestamp(value));
                break;
            case ORACLE_SPATIAL:
                addLargeValue(LargeValueSerializerFactory.newInstance(value));
                break;
            default:
                // STRING, DECIMAL and every other type not listed above are written as the value's
                // toString.
                builder.addString(value.toString());
            }
        }
    }

    static Timestamp toTimestamp(Object value) {
        // An OffsetDateTime keeps its instant, a LocalDateTime is read in the JVM's default time
        // zone, and anything else must already be a Timestamp.
        if (value instanceof OffsetDateTime) {
            return Timestamp.from(((OffsetDateTime) value).toInstant());
        } else if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        return (Timestamp) value;
    }

    void addLargeValue(LargeValueSerializer serializer) throws Exception {
        ByteString.Output out = ByteString.newOutput();
        try {
            // Each read asks for at most one chunk and never past the limit: with 16 MiB minus 10
            // KiB already written, the next read asks for 10 KiB.
            while (serializer.hasNext() && out.size() < MAX_LARGE_VALUE_SIZE) {
                out.write(serializer.next(Math.min(LARGE_VALUE_CHUNK_SIZE, MAX_LARGE_VALUE_SIZE - out.size())));
            }
            // A serializer that still reports data after the limit marks the value PARTIAL; a
            // value of exactly MAX_LARGE_VALUE_SIZE bytes leaves nothing and is COMPLETE.
            builder.addLargeValue(out.toByteString(), serializer.hasNext()
                    ? DataStream.LargeValue.ValueStatus.PARTIAL : DataStream.LargeValue.ValueStatus.COMPLETE);
        } finally {
            // The serializer is closed even when a read or the builder call fails.
            serializer.close();
        }
    }

    public void close() throws Exception {
        source.close();
    }
}
