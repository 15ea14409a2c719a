package com.ibm.jsse2;

import java.security.MessageDigest;

/**
 * The MAC of one direction of a connection: the SSL 3.0 MAC or the TLS HMAC,
 * with its record sequence number.
 */
final class MacState {

    static final MacState NULL = new MacState();

    // the size of the MAC in bytes
    final int size;

    private final MessageDigest md;
    private final boolean tls;
    private final ProtocolVersion version;

    // hashed before the record data and before the inner hash
    private final byte[] inner;
    private final byte[] outer;

    private long sequence;

    private MacState() {
        size = 0;
        md = null;
        tls = false;
        version = null;
        inner = outer = null;
    }

    MacState(MessageDigest md, ProtocolVersion version, byte[] secret) {
        this.md = md;
        this.version = version;
        size = md.getDigestLength();
        tls = version.version >= ProtocolVersion.TLS10.version;
        if (tls) {
            // HMAC: key XOR ipad, key XOR opad
            inner = new byte[64];
            outer = new byte[64];
            for (int i = 0; i < 64; i++) {
                byte k = i < secret.length ? secret[i] : 0;
                inner[i] = (byte) (k ^ 0x36);
                outer[i] = (byte) (k ^ 0x5c);
            }
        } else {
            // SSL 3.0: secret + pad1, secret + pad2
            byte[] pad1 = size == 16 ? SslConstants.MD5_PAD1 : SslConstants.SHA_PAD1;
            byte[] pad2 = size == 16 ? SslConstants.MD5_PAD2 : SslConstants.SHA_PAD2;
            inner = new byte[secret.length + pad1.length];
            outer = new byte[secret.length + pad2.length];
            System.arraycopy(secret, 0, inner, 0, secret.length);
            System.arraycopy(pad1, 0, inner, secret.length, pad1.length);
            System.arraycopy(secret, 0, outer, 0, secret.length);
            System.arraycopy(pad2, 0, outer, secret.length, pad2.length);
        }
    }

    /**
     * Computes the MAC of the next record with the given type and data.
     */
    byte[] compute(byte type, byte[] buf, int offset, int length) {
        md.update(inner);
        for (int shift = 56; shift >= 0; shift -= 8) {
            md.update((byte) (sequence >>> shift));
        }
        md.update(type);
        if (tls) {
            md.update(version.major);
            md.update(version.minor);
        }
        md.update((byte) (length >> 8));
        md.update((byte) length);
        md.update(buf, offset, length);
        byte[] hash = md.digest();
        md.update(outer);
        md.update(hash);
        sequence++;
        return md.digest();
    }
}
