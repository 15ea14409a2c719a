/*
 * Stand-in for the platform's ByteBuffer stream adapter: an InputStream that
 * consumes the remaining bytes of several ByteBuffers, one after the other.
 */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferArrayInputStream extends InputStream {

    private final ByteBuffer[] buffers;

    private int current;

    public ByteBufferArrayInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public int read() {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) {
        // A zero len gives 0 without checking b or off, unlike java.io.InputStream, which throws
        // for a null b or bad bounds.
        if (len == 0) {
            return 0;
        }
        int total = 0;
        while (total < len && current < buffers.length) {
            ByteBuffer buffer = buffers[current];
            if (!buffer.hasRemaining()) {
                current++;
                continue;
            }
            int n = Math.min(len - total, buffer.remaining());
            buffer.get(b, off + total, n);
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    public int available() {
        int total = 0;
        for (int i = current; i < buffers.length; i++) {
            total += buffers[i].remaining();
        }
        return total;
    }
}
