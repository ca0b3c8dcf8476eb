/*
 * Wraps an InputStream as a LargeValueSerializer that hands out up to maxLen bytes per next()
 * call. It can also read the stream as hexadecimal text and return the decoded bytes. A
 * PushbackInputStream lets each call read one byte ahead and put it back, so hasNext() turns false
 * as soon as the data is used up rather than one call later.
 */
package com.elverel.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class InputStreamSerializerAdapter implements LargeValueSerializer {

    private final PushbackInputStream in;
    private final boolean convertHexString;
    private boolean hasNext;
    /**
     * This read buffer is kept between calls and grown only when a larger maxLen needs it. Results
     * are always fresh arrays.
     */
    private byte[] buffer;

    public InputStreamSerializerAdapter(InputStream in, boolean convertHexString) {
        this.in = new PushbackInputStream(in);
        this.convertHexString = convertHexString;
        this.hasNext = true;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public byte[] next(int maxLen) throws Exception {
        // In hex mode two characters make one output byte, so maxLen 10 reads up to 20 characters.
        int bufferLength = convertHexString ? maxLen * 2 : maxLen;
        if (buffer == null || buffer.length < bufferLength) {
            buffer = new byte[bufferLength];
        }
        int bytesRead = in.read(buffer, 0, bufferLength);
        if (bytesRead > 0) {
            if (convertHexString && bytesRead % 2 != 0) {
                // Handle case where bytesRead is odd when expecting to read hex
                // pairs.
                int next = in.read();
                if (next == -1) {
                    throw new IOException("Truncated stream.");
                }
                // The buffer length is even in hex mode, so an odd bytesRead is below it and this
                // write stays in bounds.
                buffer[bytesRead++] = (byte) next;
            }
            // Probe for more data and push back anything read so that next call
            // will know if there is more data.
            int next = in.read();
            if (next == -1) {
                hasNext = false;
            } else {
                in.unread(next);
            }
            if (convertHexString) {
                return decodeHex(buffer, bytesRead);
            } else {
                byte[] truncatedBuffer = new byte[bytesRead];
                System.arraycopy(buffer, 0, truncatedBuffer, 0, bytesRead);
                return truncatedBuffer;
            }
        } else {
            // A read of 0 or -1 ends the value, and an empty array is returned.
            hasNext = false;
            return new byte[0];
        }
    }

    /**
     * Decodes length characters in pairs with the high digit first, so "1f" gives 0x1F.
     * Character.digit accepts both upper and lower case.
     */
    byte[] decodeHex(byte[] hexBytes, int length) throws Exception {
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hexBytes[i], 16);
            if (high == -1) {
                throw new Exception("Invalid hex character " + hexBytes[i]);
            }
            i++;
            int low = Character.digit(hexBytes[i], 16);
            if (low == -1) {
                throw new Exception("Invalid hex character " + hexBytes[i]);
            }
            // i now points at the low digit, so i / 2 is the pair's index, and i = 3 writes
            // result[1].
            result[i / 2] = (byte) ((high << 4) | low);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
