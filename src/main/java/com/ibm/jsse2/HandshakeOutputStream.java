/*
 * Buffers outgoing handshake messages in one record of content type 22, feeding every written byte
 * into the shared handshake hashes at the same moment, so the hashes cover exactly what is sent.
 * Messages encode themselves through the writeUint and writeVector helpers. flush then hands the
 * record to the engine host and skips an empty record.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The handshake messages being sent: hashed as they are written, handed to
 * the engine as records when flushed.
 */
final class HandshakeOutputStream extends OutputStream {

    final OutputRecord record = new OutputRecord((byte) 22);

    private final HandshakeHashes hashes;
    private final EngineHost host;

    HandshakeOutputStream(ProtocolVersion version, ProtocolVersion helloVersion,
                          HandshakeHashes hashes, EngineHost host) {
        record.setVersion(version);
        record.setHelloVersion(helloVersion);
        this.hashes = hashes;
        this.host = host;
    }

    public void write(int b) {
        // Single bytes go through the array write so that they are hashed as well.
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) {
        record.write(b, off, len);
        hashes.update(b, off, len);
    }

    public void flush() throws IOException {
        if (!record.isEmpty()) {
            host.writeRecord(record);
        }
    }

    void writeUint8(int i) {
        write(i);
    }

    void writeUint16(int i) {
        // Big-endian: 0x1234 writes 0x12 and then 0x34, and any bits above 16 are dropped.
        write(new byte[] { (byte) (i >> 8), (byte) i }, 0, 2);
    }

    void writeUint24(int i) {
        write(new byte[] { (byte) (i >> 16), (byte) (i >> 8), (byte) i }, 0, 3);
    }

    void writeVector8(byte[] b) {
        // The one-byte length prefix holds lengths up to 255.
        writeUint8(b.length);
        write(b, 0, b.length);
    }

    void writeVector16(byte[] b) {
        writeUint16(b.length);
        write(b, 0, b.length);
    }

    void writeVector24(byte[] b) {
        writeUint24(b.length);
        write(b, 0, b.length);
    }
}
