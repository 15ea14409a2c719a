package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The data of outgoing records of one content type. The data is protected
 * with the MAC and cipher set here when it is written out as records.
 */
class OutputRecord extends ByteArrayOutputStream {

    // the largest amount of data in one record
    private static final int MAX_DATA = 16384;

    private final byte type;
    private ProtocolVersion version = ProtocolVersion.DEFAULT;

    // the version in the record of a ClientHello
    private ProtocolVersion helloVersion;

    private MacState mac = MacState.NULL;
    private CipherSpec cipher = CipherSpec.NULL;

    OutputRecord(byte type) {
        super(MAX_DATA);
        this.type = type;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    void setHelloVersion(ProtocolVersion helloVersion) {
        this.helloVersion = helloVersion;
    }

    void setMacState(MacState mac) {
        this.mac = mac;
    }

    void setCipherSpec(CipherSpec cipher) {
        this.cipher = cipher;
    }

    boolean isEmpty() {
        return count == 0;
    }

    // Tells whether the data as one record is larger than room.
    boolean wouldOverflow(int room, MacState mac, CipherSpec cipher) {
        return 5 + cipher.encryptedLength(count + mac.size) > room;
    }

    // Encodes the data at offset as one record: header, data, MAC, padding.
    private byte[] encode(int offset, int length) {
        byte[] record = new byte[5 + cipher.encryptedLength(length + mac.size)];
        System.arraycopy(buf, offset, record, 5, length);
        if (mac.size != 0) {
            byte[] digest = mac.compute(type, buf, offset, length);
            System.arraycopy(digest, 0, record, 5 + length, digest.length);
        }
        int fragment = cipher.encrypt(record, 5, length + mac.size);
        ProtocolVersion v = version;
        if (type == 22 && buf[offset] == HandshakeMessage.CLIENT_HELLO && helloVersion != null) {
            v = helloVersion;
        }
        record[0] = type;
        record[1] = v.major;
        record[2] = v.minor;
        record[3] = (byte) (fragment >> 8);
        record[4] = (byte) fragment;
        return record;
    }

    // Writes the data as records of at most 16 KiB into out, then empties this record.
    void writeTo(RecordBuffer out) {
        for (int offset = 0; offset < count; offset += MAX_DATA) {
            out.write(encode(offset, Math.min(MAX_DATA, count - offset)));
        }
        reset();
    }

    // Writes the data as one record into the buffers, then empties this record.
    int drainTo(ByteBuffer[] out) throws IOException {
        RecordBuffer records = new RecordBuffer(5 + cipher.encryptedLength(count + mac.size));
        records.write(encode(0, count));
        records.flush();
        reset();
        return records.drainTo(out);
    }
}
