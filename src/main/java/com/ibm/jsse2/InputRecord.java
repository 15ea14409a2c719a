package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * One incoming record: loaded, decrypted, its MAC checked, then read.
 */
final class InputRecord extends ByteArrayInputStream {

    // the most data one record holds
    private static final int MAX_DATA = 16384;

    // the largest record body: 16 KiB of data with room for MAC and padding
    private static final int MAX_LENGTH = MAX_DATA + 2048;

    private byte type;
    private boolean decrypted;

    private HandshakeHashes handshakeHash;
    private ProtocolVersion helloVersion;

    InputRecord() {
        super(new byte[MAX_LENGTH], 0, 0);
    }

    void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    void setHandshakeHash(HandshakeHashes handshakeHash) {
        this.handshakeHash = handshakeHash;
    }

    void setHelloVersion(ProtocolVersion helloVersion) {
        this.helloVersion = helloVersion;
    }

    /**
     * Reads one whole record from the stream. An SSLException caused by a
     * BufferUnderflowException tells that the record is not complete yet.
     */
    void load(InputStream in, RecordBuffer out) throws IOException {
        if (in.available() < 5) {
            throw underflow();
        }
        byte[] header = new byte[5];
        readFully(in, header, 5);
        int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
        if (header[0] < 20 || header[0] > 23 || header[1] != 3 || length > MAX_LENGTH) {
            throw new SSLProtocolException("Unrecognized SSL record header");
        }
        if (in.available() < length) {
            throw underflow();
        }
        readFully(in, buf, length);
        type = header[0];
        pos = 0;
        count = length;
    }

    private static SSLException underflow() {
        SSLException e = new SSLException("Incomplete record");
        e.initCause(new BufferUnderflowException());
        return e;
    }

    private static void readFully(InputStream in, byte[] b, int length) throws IOException {
        for (int n = 0; n < length;) {
            int r = in.read(b, n, length - n);
            if (r < 0) {
                throw new EOFException();
            }
            n += r;
        }
    }

    // Tells whether the application data of this record is larger than room;
    // before decrypting, block padding still counts, so 16 KiB always fits.
    boolean wouldOverflow(int room, MacState mac) {
        return type == 23 && room < MAX_DATA && count - mac.size > room;
    }

    void decrypt(CipherSpec cipher) throws BadPaddingException {
        count = cipher.decrypt(buf, 0, count);
    }

    // Checks and removes the MAC at the end of the data.
    boolean verifyMac(MacState mac) {
        if (mac.size == 0) {
            return true;
        }
        int length = count - mac.size;
        if (length < 0) {
            return false;
        }
        byte[] expected = mac.compute(type, buf, 0, length);
        count = length;
        boolean ok = true;
        for (int i = 0; i < expected.length; i++) {
            ok &= expected[i] == buf[length + i];
        }
        return ok;
    }

    byte getType() {
        return type;
    }
}
