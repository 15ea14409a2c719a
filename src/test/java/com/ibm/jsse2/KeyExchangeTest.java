/*
 * Runs handshakes over ephemeral Diffie-Hellman, anonymous and export suites, each with a fixed
 * protocol and a fixed role for our engine. It checks the agreed suite and protocol and sends data
 * both ways. A second test changes one byte of the server's signed key-exchange message on the
 * wire and expects our client to fail the handshake with handshake_failure.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Ephemeral key exchanges and the export suites, with the JDK's SSLEngine.
 */
class KeyExchangeTest {

    @ParameterizedTest
    @CsvSource({ "SSL_DHE_RSA_WITH_DES_CBC_SHA, TLSv1, false",
                 "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, SSLv3, true",
                 "SSL_DH_anon_WITH_RC4_128_MD5, TLSv1, true",
                 "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA, SSLv3, false",
                 "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, TLSv1, true",
                 "SSL_RSA_EXPORT_WITH_RC4_40_MD5, TLSv1, false",
                 "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA, SSLv3, true" })
    void keyExchange(String suite, String protocol, boolean ourClient) throws Exception {
        // The third CSV column picks our role, so each suite is tried with our engine on one side
        // only.
        Link link = Link.of(ourClient, protocol, suite);
        link.handshake();
        assertEquals(suite, link.peer.getSession().getCipherSuite());
        assertEquals(protocol, link.ours.getSession().getProtocol());
        HandshakeTest.assertData(link);
    }

    @Test
    void alteredServerKeyExchangeSignatureIsRefused() throws Exception {
        Link link = Link.of(true, "TLSv1", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        // The JDK server starts, our client's first wrap writes its hello into toPeer, and
        // stepPeer makes the server write its whole first flight into toUs, which our engine has
        // not yet read.
        link.peer.beginHandshake();
        link.ours.wrap((ByteBuffer) null, link.toPeer);
        link.stepPeer();

        // find the ServerKeyExchange in the server's plaintext records and alter its last byte
        byte[] wire = link.toUs.array();
        boolean altered = false;
        for (int rec = 0; rec < link.toUs.position() && !altered;) {
            // A record header has 5 bytes, with a big-endian 16-bit length at offsets 3 and 4. For
            // example, length bytes 0x01 and 0x2C give end = rec + 5 + 300. Parsing like this only
            // works because this first flight is not encrypted.
            int end = rec + 5 + ((wire[rec + 3] & 0xff) << 8 | wire[rec + 4] & 0xff);
            for (int msg = rec + 5; msg < end; ) {
                // Each handshake message has a 4-byte header: a type byte and then a 24-bit
                // length.
                int next = msg + 4 + ((wire[msg + 1] & 0xff) << 16 | (wire[msg + 2] & 0xff) << 8
                    | wire[msg + 3] & 0xff);
                // Type 12 is ServerKeyExchange. Its signature comes last, so flipping the low bit
                // of the message's last byte breaks the signature and nothing else.
                if (wire[msg] == 12) {
                    wire[next - 1] ^= 1;
                    altered = true;
                }
                msg = next;
            }
            rec = end;
        }
        assertTrue(altered);
        SSLException e = assertThrows(SSLException.class, () -> {
            // Up to ten unwraps are enough to reach the altered message. If none of them throws,
            // assertThrows fails the test.
            for (int i = 0; i < 10; i++) {
                link.toUs.flip();
                link.ours.unwrap(link.toUs, link.ourApp);
                link.toUs.compact();
            }
        });
        assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
    }
}
