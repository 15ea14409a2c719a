package com.ibm.jsse2;

import java.security.MessageDigest;

/**
 * The MD5 and SHA-1 hashes of the handshake messages.
 */
final class HandshakeHashes {

    private final MessageDigest md5 = CryptoFactory.createMd5Digest();
    private final MessageDigest sha = CryptoFactory.createShaDigest();

    // the messages print themselves when debugging: nothing more is printed here
    HandshakeHashes(boolean debug) {
    }

    void update(byte[] b, int offset, int length) {
        md5.update(b, offset, length);
        sha.update(b, offset, length);
    }

    void reset() {
        md5.reset();
        sha.reset();
    }

    // A copy of the MD5 hash so far.
    MessageDigest getMd5() {
        return copy(md5);
    }

    // A copy of the SHA-1 hash so far.
    MessageDigest getSha1() {
        return copy(sha);
    }

    private static MessageDigest copy(MessageDigest md) {
        try {
            return (MessageDigest) md.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
