/*
 * Tests that a protobuf Block built row by row with BlockBuilder survives a round trip through the
 * text and binary BlockSource readers. buildBlock writes one row holding every value kind plus a
 * short second row. checkBlock reads each value back by position and decodes timestamps, dates and
 * times with the same builder that encoded them. Further tests cover comment lines in text input
 * and a timestamp near the epoch.
 */
package com.elverel.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlockStreamTest {
    /**
     * Six fractional digits make the round trip check precision below the millisecond.
     */
    static final Timestamp TS = Timestamp.valueOf("2024-02-29 13:45:12.123456");
    /**
     * This date lies before the epoch, so its encoding must survive being negative.
     */
    static final Date DATE = Date.valueOf("1969-07-20");
    static final Time TIME = Time.valueOf("23:59:58");

    static DataStream.Block buildBlock(BlockBuilder builder) throws Exception {
        // Row 0 gets eleven values at indexes 0 to 10, the positions checkBlock reads; index 10 is
        // a null.
        builder.addLong(-42).addDouble(2.5).addBoolean(true).addString("héllo")
                .addByteString(ByteString.copyFromUtf8("utf8")).addBytes(ByteString.copyFrom(new byte[] {0, 1}))
                .addLargeValue(ByteString.copyFromUtf8("large"), DataStream.LargeValue.ValueStatus.PARTIAL)
                .addTimestamp(TS).addDate(DATE).addTime(TIME).addNull()
                .setStatus(DataStream.Row.RowStatus.ERROR);
        // next() closes the current row; each row needs its own call for the block to hold two
        // rows.
        builder.next();
        builder.addNull().addLong(7);
        builder.next();
        return builder.getBlock();
    }

    static void checkBlock(BlockBuilder builder, DataStream.Block block) {
        assertEquals(2, block.getRowsCount());
        List<DataStream.Value> v = block.getRows(0).getValuesList();
        assertEquals(-42, v.get(0).getI());
        assertEquals(2.5, v.get(1).getD());
        assertEquals(true, v.get(2).getB());
        assertEquals("héllo", v.get(3).getStr());
        // A value added with addByteString is read back through getStr, so it is stored in the
        // string field.
        assertEquals("utf8", v.get(4).getStr());
        // The raw bytes are checked only by their value case, not by content.
        assertEquals(DataStream.Value.ValueCase.BT, v.get(5).getValueCase());
        assertEquals("large", v.get(6).getLv().getBt().toStringUtf8());
        assertEquals(DataStream.LargeValue.ValueStatus.PARTIAL, v.get(6).getLv().getStatus());
        assertEquals(TS, builder.decodeTimestamp(v.get(7).getTs().getValue()));
        assertEquals(DATE, builder.decodeDate(v.get(8).getDt().getValue()));
        assertEquals(TIME, builder.decodeTime(v.get(9).getT().getValue()));
        // Each value holds only its own field; a null holds none.
        assertEquals(DataStream.Value.ValueCase.T, v.get(9).getValueCase());
        assertEquals(DataStream.Value.ValueCase.VALUE_NOT_SET, v.get(10).getValueCase());
        assertEquals(DataStream.Row.RowStatus.ERROR, block.getRows(0).getStatus());
        assertEquals(DataStream.Value.ValueCase.VALUE_NOT_SET, block.getRows(1).getValues(0).getValueCase());
        assertEquals(7, block.getRows(1).getValues(1).getI());
    }

    @Test
    void blockReadBackFromTextAndBinaryStreams() throws Exception {
        BlockBuilder builder = new BlockBuilder();
        DataStream.Block block = buildBlock(builder);
        checkBlock(builder, block);
        // Expected to be 0 once getBlock has handed over the rows.
        assertEquals(0, builder.getEstimatedSize());

        // Each text block ends with DELIMITER; two copies in one stream check that the reader
        // splits on it and yields two equal blocks.
        String text = TextFormat.printer().printToString(block) + BlockStream.TextBlockSource.DELIMITER;
        BlockStream.BlockSource textSource = new BlockStream.TextBlockSource(
                new ByteArrayInputStream((text + text).getBytes(StandardCharsets.UTF_8)));
        assertEquals(block, textSource.next());
        assertEquals(block, textSource.next());
        // End of input is signalled by null rather than by an exception.
        assertNull(textSource.next());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeDelimitedTo puts a varint length before each message, which lets the binary source
        // find the boundary between the two identical blocks.
        block.writeDelimitedTo(out);
        block.writeDelimitedTo(out);
        BlockStream.BlockSource binarySource = new BlockStream.BinaryBlockSource(out.toByteArray());
        assertEquals(block, binarySource.next());
        assertEquals(block, binarySource.next());
        assertNull(binarySource.next());
        binarySource.close();
    }

    @Test
    void textBlockLinesAreReadAsLines() throws Exception {
        // The leading # line is a TextFormat comment; the block must still parse with the row and
        // value that follow.
        String text = "# one row\nrows {\nstatus: ERROR\nvalues { i: 1 }\n}\n" + BlockStream.TextBlockSource.DELIMITER;
        DataStream.Block block = new BlockStream.TextBlockSource(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).next();
        assertEquals(DataStream.Row.RowStatus.ERROR, block.getRows(0).getStatus());
        assertEquals(1, block.getRows(0).getValues(0).getI());
    }

    @Test
    void timestampsBeforeTheEpochDecodeToWhatWentIn() {
        BlockBuilder builder = new BlockBuilder();
        // A local time just before the turn to 1970 with a full six-digit fraction; encoding then
        // decoding must give back an equal Timestamp.
        Timestamp before = Timestamp.valueOf("1969-12-31 23:59:59.999999");
        assertEquals(before, builder.decodeTimestamp(builder.encodeTimestamp(before)));
    }
}
