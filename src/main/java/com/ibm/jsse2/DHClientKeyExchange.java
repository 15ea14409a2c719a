/*
 * Carries the client's Diffie-Hellman public value in a ClientKeyExchange message as unsigned
 * big-endian bytes behind a two-byte length. One constructor encodes a value to send, and the
 * other reads it back from the handshake stream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * ClientKeyExchange for Diffie-Hellman key exchange: the client's public value.
 */
final class DHClientKeyExchange extends HandshakeMessage {

    private final byte[] y;

    DHClientKeyExchange(BigInteger y) {
        this.y = toUnsignedBytes(y);
    }

    DHClientKeyExchange(HandshakeInputStream input) throws IOException {
        y = input.readVector16();
    }

    BigInteger getY() {
        // Signum 1 reads the bytes as a positive number even when the top bit is set.
        return new BigInteger(1, y);
    }

    int messageType() {
        return CLIENT_KEY_EXCHANGE;
    }

    int getLength() {
        // The two-byte length prefix written by writeVector16, plus the value; for example, a
        // 128-byte value gives 130.
        return 2 + y.length;
    }

    void send(HandshakeOutputStream output) throws IOException {
        output.writeVector16(y);
    }

    void print(PrintStream stream) throws IOException {
        stream.println("*** ClientKeyExchange, DH");
        if (DEBUG_LOG != null) {
            Debug.printHex(stream, "DH Public key:", y);
        }
    }
}
