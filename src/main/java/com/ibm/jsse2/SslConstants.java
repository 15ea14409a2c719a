package com.ibm.jsse2;

/**
 * The pads of the SSL 3.0 MAC and of its Finished and CertificateVerify hashes.
 */
final class SslConstants {

    static final byte[] MD5_PAD1 = pad(0x36, 48);
    static final byte[] MD5_PAD2 = pad(0x5c, 48);
    static final byte[] SHA_PAD1 = pad(0x36, 40);
    static final byte[] SHA_PAD2 = pad(0x5c, 40);

    private SslConstants() {
    }

    private static byte[] pad(int value, int length) {
        byte[] pad = new byte[length];
        for (int i = 0; i < length; i++) {
            pad[i] = (byte) value;
        }
        return pad;
    }
}
