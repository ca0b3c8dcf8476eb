/*
 * Reads DataStream blocks back from a stream through one BlockSource interface. The data is either
 * length-delimited binary protobuf messages or protobuf text separated by endblock lines. Callers
 * call next() until it returns null, then call close(), which closes the underlying stream or
 * reader.
 */
package com.elverel.data;

import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockStream {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockStream.class);

    public interface BlockSource {

        public DataStream.Block next() throws java.lang.Exception;

        public void close() throws java.lang.Exception;
    }

    public static class BinaryBlockSource implements BlockSource {
        InputStream input;

        public BinaryBlockSource(InputStream input) throws IOException {
            this.input = input;
        }

        public BinaryBlockSource(byte[] bytes) throws IOException {
            this(new ByteArrayInputStream(bytes));
        }

        @Override
        public DataStream.Block next() throws java.lang.Exception {
            // Each block is length-delimited; null at the end of the stream.
            return DataStream.Block.parseDelimitedFrom(input);
        }

        @Override
        public void close() throws java.lang.Exception {
            input.close();
        }
    }

    public static class TextBlockSource implements BlockSource {

        /**
         * readLine strips the line terminator, so next() compares each line against the trimmed
         * value "endblock".
         */
        public final static String DELIMITER = "endblock\n";
        BufferedReader input;
        DataStream.Block.Builder builder = DataStream.Block.newBuilder();

        public TextBlockSource(InputStream input) throws UnsupportedEncodingException {
            this.input = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        }

        @Override
        public DataStream.Block next() throws java.lang.Exception {

            // The builder is reused, so it is cleared first. Otherwise merge would add this
            // block's rows to the previous block's rows.
            builder.clear();
            String line = input.readLine();
            // This returns null only when the stream is already at its end. A leading endblock
            // line yields an empty block instead.
            if (line == null)
                return null;
            StringBuilder sb = new StringBuilder();
            // A missing final delimiter is accepted, because end of input also closes the last
            // block.
            while (line != null && !line.equals(DELIMITER.trim())) {
                sb.append(line).append('\n');
                line = input.readLine();
            }
            // merge throws TextFormat.ParseException if the collected text is not a valid Block.
            TextFormat.merge(sb.toString(), builder);
            return builder.build();
        }

        @Override
        public void close() throws IOException {
            input.close();
        }
    }
}
