package com.ibm.jsse2;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

/**
 * The bulk cipher of one direction of a connection: none, a stream cipher or
 * a CBC block cipher with the padding of SSL 3.0 or TLS 1.0.
 */
final class CipherSpec {

    static final CipherSpec NULL = new CipherSpec(null, 0, ProtocolVersion.NONE);

    private final Cipher cipher;

    // the block size; 0 for stream ciphers
    final int blockSize;

    // TLS 1.0 padding rules, else SSL 3.0
    private final boolean tls;

    CipherSpec(Cipher cipher, int blockSize, ProtocolVersion version) {
        this.cipher = cipher;
        this.blockSize = blockSize;
        tls = version.version >= ProtocolVersion.TLS10.version;
    }

    // The length of the encrypted form of length bytes.
    int encryptedLength(int length) {
        if (blockSize == 0) {
            return length;
        }
        return length + blockSize - length % blockSize;
    }

    /**
     * Pads and encrypts length bytes in place; buf has room for the padding.
     * Returns the new length.
     */
    int encrypt(byte[] buf, int offset, int length) {
        if (cipher == null) {
            return length;
        }
        int newLength = encryptedLength(length);
        int padding = newLength - length - 1;
        for (int i = offset + length; i < offset + newLength; i++) {
            buf[i] = (byte) padding;
        }
        try {
            return cipher.update(buf, offset, newLength, buf, offset);
        }
        catch (ShortBufferException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Decrypts length bytes in place and removes the padding.
     * Returns the new length.
     */
    int decrypt(byte[] buf, int offset, int length)
        throws BadPaddingException {
        if (cipher == null) {
            return length;
        }
        if (blockSize != 0 && (length == 0 || length % blockSize != 0)) {
            throw new BadPaddingException("Invalid length of a block cipher record");
        }
        try {
            cipher.update(buf, offset, length, buf, offset);
        }
        catch (ShortBufferException e) {
            throw new RuntimeException(e.toString());
        }
        if (blockSize == 0) {
            return length;
        }
        int padding = buf[offset + length - 1] & 0xff;
        int newLength = length - padding - 1;
        if (newLength < 0) {
            throw new BadPaddingException("Padding length too large");
        }
        if (tls) {
            // every padding byte holds the padding length
            for (int i = offset + newLength; i < offset + length; i++) {
                if ((buf[i] & 0xff) != padding) {
                    throw new BadPaddingException("Invalid padding");
                }
            }
        } else if (padding >= blockSize) {
            // SSL 3.0: the padding is shorter than a block
            throw new BadPaddingException("Padding length too large");
        }
        return newLength;
    }
}
