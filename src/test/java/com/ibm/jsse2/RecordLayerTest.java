/*
 * Writes an application-data record with OutputRecord under an SHA MAC and RC4 with all-zero keys.
 * It reads the record back with InputRecord and checks that the MAC passes, then fails after one
 * ciphertext bit is flipped, for both SSL 3.0 and TLS 1.0. It then encrypts hand-built plaintext
 * with the JDK's DES/CBC/NoPadding and has CipherSuites.B_DES decrypt it and remove the padding,
 * checking where SSL 3.0 and TLS 1.0 differ.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The record MAC and the CBC padding rules of SSL 3.0 and TLS 1.0.
 */
class RecordLayerTest {

    /**
     * The JDK encryption and the engine's decryption use the same key and IV, so the engine sees
     * exactly the padding bytes written here.
     */
    private static final byte[] KEY = { 1, 2, 3, 4, 5, 6, 7, 8 };
    private static final byte[] IV = { 8, 7, 6, 5, 4, 3, 2, 1 };

    private static InputRecord load(byte[] record) throws Exception {
        InputRecord in = new InputRecord();
        in.load(new ByteArrayInputStream(record), null);
        return in;
    }

    @Test
    void tamperedRecordFailsTheMac() throws Exception {
        ProtocolVersion[] versions = { ProtocolVersion.SSL30, ProtocolVersion.TLS10 };
        for (int i = 0; i < versions.length; i++) {
            ProtocolVersion v = versions[i];
            // Content type 23 is application_data.
            OutputRecord out = new OutputRecord((byte) 23);
            out.setVersion(v);
            out.setMacState(CipherSuites.M_SHA.newMac(v, new byte[20]));
            // The boolean is true for the writing cipher and false for every reading cipher below.
            out.setCipherSpec(CipherSuites.B_RC4_128.newCipher(v, new byte[16], null, true));
            out.write(new byte[] { 'd', 'a', 't', 'a' });
            ByteBuffer wire = ByteBuffer.allocate(100);
            out.drainTo(new ByteBuffer[] { wire });
            // Only the bytes drainTo wrote are kept, up to the buffer's position.
            byte[] record = Arrays.copyOf(wire.array(), wire.position());

            InputRecord in = load(record);
            in.decrypt(CipherSuites.B_RC4_128.newCipher(v, new byte[16], null, false));
            // Decryption has to come before verifyMac, because the MAC covers the plaintext.
            assertTrue(in.verifyMac(CipherSuites.M_SHA.newMac(v, new byte[20])));
            byte[] data = new byte[4];
            in.read(data, 0, 4);
            assertArrayEquals(new byte[] { 'd', 'a', 't', 'a' }, data);

            // Byte 6 is the second byte after the 5-byte header, the 'a' of the data. RC4 is a
            // stream cipher, so flipping a ciphertext bit flips the same plaintext bit, and the
            // MAC no longer matches.
            record[6] ^= 1;
            in = load(record);
            in.decrypt(CipherSuites.B_RC4_128.newCipher(v, new byte[16], null, false));
            assertFalse(in.verifyMac(CipherSuites.M_SHA.newMac(v, new byte[20])));
        }
    }

    // DES-CBC of 4 data bytes followed by the given padding.
    private static int decrypt(ProtocolVersion v, byte[] padding) throws Exception {
        // Four zero data bytes come before the padding, so the plaintext is 8 or 16 bytes, a
        // multiple of the DES block as NoPadding requires.
        byte[] plain = new byte[4 + padding.length];
        System.arraycopy(padding, 0, plain, 4, padding.length);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(IV));
        byte[] encrypted = des.doFinal(plain);
        // The engine's decrypt returns the length left once the padding is removed, which is 4
        // when the padding is accepted.
        return CipherSuites.B_DES.newCipher(v, KEY, IV, false)
            .decrypt(encrypted, 0, encrypted.length);
    }

    @Test
    void paddingRules() throws Exception {
        // The last byte, 11, gives 11 padding bytes plus the length byte itself, 12 bytes in all.
        // Together with the 4 data bytes that makes 16, two DES blocks.
        byte[] long12 = { 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11 };
        // SSL 3.0: any padding bytes, but shorter than a block
        assertEquals(4, decrypt(ProtocolVersion.SSL30, new byte[] { 9, 9, 9, 3 }));
        // Under SSL 3.0, 12 bytes of padding is longer than an 8-byte DES block, so it is refused
        // even though the bytes are consistent.
        assertThrows(BadPaddingException.class, () -> decrypt(ProtocolVersion.SSL30, long12));
        // TLS 1.0: every padding byte is the padding length, up to 255 bytes
        assertEquals(4, decrypt(ProtocolVersion.TLS10, long12));
        // Here the last byte, 3, calls for three padding bytes equal to 3. They are 9, so TLS 1.0
        // refuses what SSL 3.0 accepted above.
        assertThrows(BadPaddingException.class, () -> decrypt(ProtocolVersion.TLS10,
            new byte[] { 9, 9, 9, 3 }));
    }
}
