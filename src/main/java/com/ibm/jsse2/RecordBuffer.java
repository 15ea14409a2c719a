package com.ibm.jsse2;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * The queue of encoded records waiting to be sent: a record written here
 * becomes ready to be drained when the buffer is flushed.
 */
final class RecordBuffer {

    private final int packetSize;
    private final LinkedList written = new LinkedList();
    private final LinkedList ready = new LinkedList();

    RecordBuffer(int packetSize) {
        this.packetSize = packetSize;
    }

    void write(byte[] record) {
        if (record.length > packetSize) {
            throw new IllegalArgumentException("Record too large: " + record.length);
        }
        written.add(record);
    }

    void flush() {
        ready.addAll(written);
        written.clear();
    }

    boolean isEmpty() {
        return ready.isEmpty();
    }

    int drainTo(ByteBuffer out) throws IOException {
        return drainTo(new ByteBuffer[] { out });
    }

    /**
     * Moves as many whole records as fit into the buffers, at their positions.
     * Returns the number of bytes moved; an IOException caused by a
     * BufferOverflowException tells that not even one record fits.
     */
    int drainTo(ByteBuffer[] out) throws IOException {
        int room = 0;
        for (int i = 0; i < out.length; i++) {
            room += out[i].remaining();
        }
        int produced = 0;
        while (!ready.isEmpty() && ((byte[]) ready.getFirst()).length <= room) {
            byte[] record = (byte[]) ready.removeFirst();
            int offset = 0;
            for (int i = 0; offset < record.length; i++) {
                int n = Math.min(out[i].remaining(), record.length - offset);
                out[i].put(record, offset, n);
                offset += n;
            }
            room -= record.length;
            produced += record.length;
        }
        if (produced == 0 && !ready.isEmpty()) {
            IOException e = new IOException("Buffer too small for the next record");
            e.initCause(new BufferOverflowException());
            throw e;
        }
        return produced;
    }
}
