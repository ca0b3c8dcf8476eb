/*
 * Yields size bytes, each set to 1, in chunks of at most maxLen bytes until none are left.
 */
package com.elverel.data;

public class FakeSpatialTypeValueSerializer implements LargeValueSerializer {

    int left;

    public FakeSpatialTypeValueSerializer(int size) {
        left = size;
    }

    @Override
    public boolean hasNext() {
        if (left > 0) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] next(int maxLen) throws Exception {
        // The last chunk is shorter: size 5 with maxLen 2 gives chunks of 2, 2 and 1.
        byte[] buf = new byte[Math.min(maxLen, left)];
        int i = 0;
        while (left > 0 && i < maxLen) {
           buf[i] = 1;
           i++;
           left--;
        }
        return buf;
    }
}
