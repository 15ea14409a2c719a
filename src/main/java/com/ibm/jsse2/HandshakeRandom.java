/*
 * Builds or reads the 32-byte random of a hello message. A new random takes all its bytes from the
 * given SecureRandom, then overwrites the first four with the current time in seconds, big-endian.
 * A received random is read straight from the handshake stream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * The 32 random bytes of a hello message: the time in seconds, then 28
 * random bytes.
 */
final class HandshakeRandom {

    final byte[] bytes = new byte[32];

    HandshakeRandom(SecureRandom random) {
        int time = (int) (System.currentTimeMillis() / 1000);
        // Filling first and overwriting afterwards keeps the time in bytes 0 to 3 and randomness
        // in the other 28.
        random.nextBytes(bytes);
        bytes[0] = (byte) (time >> 24);
        bytes[1] = (byte) (time >> 16);
        bytes[2] = (byte) (time >> 8);
        bytes[3] = (byte) time;
    }

    HandshakeRandom(HandshakeInputStream input) throws IOException {
        input.read(bytes, 0, 32);
    }

    void write(HandshakeOutputStream output) throws IOException {
        output.write(bytes, 0, 32);
    }

    void print(PrintStream out) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // OR-ing with 0x100 forces three hex digits, so substring(1) gives exactly two; 0x05
            // prints as 05.
            sb.append(Integer.toHexString(0x100 | (bytes[i] & 0xff)).substring(1)).append(' ');
        }
        out.println(sb.toString());
    }
}
