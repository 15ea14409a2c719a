/*
 * Implements the TLS 1.0 PRF. compute joins the label and both seeds into one seed and splits the
 * secret into two halves. It then XORs P_MD5 over the first half with P_SHA-1 over the second into
 * the output. expand runs each P_hash chain, and hmac builds every HMAC step on the MessageDigest
 * it is given, so the two digests passed in are reused for all the steps.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

/**
 * The TLS 1.0 pseudo-random function and its labels.
 */
final class PrfFunctions {

    static final byte[] MASTER_SECRET_LABEL = label("master secret");
    static final byte[] KEY_EXPANSION_LABEL = label("key expansion");
    static final byte[] CLIENT_WRITE_KEY_LABEL = label("client write key");
    static final byte[] SERVER_WRITE_KEY_LABEL = label("server write key");
    static final byte[] IV_BLOCK_LABEL = label("IV block");
    static final byte[] CLIENT_FINISHED_LABEL = label("client finished");
    static final byte[] SERVER_FINISHED_LABEL = label("server finished");

    private static final int HMAC_BLOCK = 64;

    private PrfFunctions() {
    }

    private static byte[] label(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            // Each char becomes one byte, which is the ASCII encoding for these labels.
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    /**
     * PRF(secret, label, seed1 + seed2) = P_MD5(S1, ...) XOR P_SHA-1(S2, ...),
     * written into output. A null secret is empty.
     */
    static void compute(MessageDigest md5, MessageDigest sha, byte[] secret,
                        byte[] label, byte[] seed1, byte[] seed2, byte[] output) {
        if (secret == null) {
            secret = new byte[0];
        }
        byte[] seed = new byte[label.length + seed1.length + seed2.length];
        System.arraycopy(label, 0, seed, 0, label.length);
        System.arraycopy(seed1, 0, seed, label.length, seed1.length);
        System.arraycopy(seed2, 0, seed, label.length + seed1.length, seed2.length);

        // the two halves share the middle byte when the length is odd
        int half = (secret.length + 1) / 2;
        // For example, a 48-byte secret gives halves of bytes 0 to 23 and 24 to 47, while a 5-byte
        // secret gives bytes 0 to 2 and 2 to 4.
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);

        // Output is zeroed first because both expand calls XOR into it rather than assign.
        for (int i = 0; i < output.length; i++) {
            output[i] = 0;
        }
        expand(md5, s1, seed, output);
        expand(sha, s2, seed, output);
    }

    // P_hash: XORs HMAC(secret, A(i) + seed) for i = 1, 2, ... into output.
    private static void expand(MessageDigest md, byte[] secret, byte[] seed, byte[] output) {
        byte[] a = seed;
        int offset = 0;
        while (offset < output.length) {
            // A(i) = HMAC(secret, A(i-1)), starting from A(0) = seed.
            a = hmac(md, secret, a, null);
            byte[] block = hmac(md, secret, a, seed);
            // The last block is cut short when the output length is not a multiple of the digest
            // size. For example, 48 bytes take three full MD5 blocks but only 8 bytes of the third
            // SHA-1 block.
            for (int i = 0; i < block.length && offset < output.length; i++) {
                output[offset++] ^= block[i];
            }
        }
    }

    private static byte[] hmac(MessageDigest md, byte[] key, byte[] data1, byte[] data2) {
        // A key longer than the 64-byte block is hashed first, as HMAC requires.
        if (key.length > HMAC_BLOCK) {
            key = md.digest(key);
        }
        byte[] pad = new byte[HMAC_BLOCK];
        for (int i = 0; i < HMAC_BLOCK; i++) {
            pad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
        }
        md.update(pad);
        md.update(data1);
        if (data2 != null) {
            md.update(data2);
        }
        byte[] inner = md.digest();
        for (int i = 0; i < HMAC_BLOCK; i++) {
            // XOR-ing with 0x36 ^ 0x5c turns the inner pad into the outer pad without reading the
            // key again.
            pad[i] ^= 0x36 ^ 0x5c;
        }
        md.update(pad);
        md.update(inner);
        return md.digest();
    }
}
