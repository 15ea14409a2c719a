package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake bytes received so far. Bytes read are added to the handshake
 * hashes at each digest point; bytes skipped with ignore are never hashed.
 */
final class HandshakeInputStream extends ByteArrayInputStream {

    private final HandshakeHashes hashes;

    // the bytes before this position have been hashed or ignored
    private int digestPos;

    HandshakeInputStream(HandshakeHashes hashes) {
        super(new byte[0]);
        this.hashes = hashes;
    }

    // Appends the data of a record to the bytes not yet hashed.
    void addRecord(InputRecord record) {
        int n = record.available();
        int kept = count - digestPos;
        byte[] b = new byte[kept + n];
        System.arraycopy(buf, digestPos, b, 0, kept);
        record.read(b, kept, n);
        pos -= digestPos;
        mark = Math.max(0, mark - digestPos);
        digestPos = 0;
        buf = b;
        count = b.length;
    }

    // Adds the bytes read since the last digest point to the hashes.
    void digestNow() {
        hashes.update(buf, digestPos, pos - digestPos);
        digestPos = pos;
    }

    // Skips n bytes without hashing them.
    void ignore(int n) {
        pos += n;
        digestPos = pos;
    }

    int readUint8() throws IOException {
        int b = read();
        if (b < 0) {
            throw new SSLProtocolException("Handshake message too short");
        }
        return b;
    }

    int readUint16() throws IOException {
        return (readUint8() << 8) | readUint8();
    }

    int readUint24() throws IOException {
        return (readUint8() << 16) | readUint16();
    }

    byte[] readBytes(int length) throws IOException {
        if (available() < length) {
            throw new SSLProtocolException("Handshake message too short");
        }
        byte[] b = new byte[length];
        read(b, 0, length);
        return b;
    }

    byte[] readVector8() throws IOException {
        return readBytes(readUint8());
    }

    byte[] readVector16() throws IOException {
        return readBytes(readUint16());
    }
}
