/*
 * Runs full handshakes between ProtoSSLEngine and a JDK SSLEngine through Link, with our engine as
 * client or server. It then checks the protocol and suite each session reports and sends one
 * message each way. Link.of limits both sides to a single protocol and suite, and some tests widen
 * the peer's lists afterwards to check suite skipping and version choice.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Full handshakes with the JDK's SSLEngine as the peer, and data both ways.
 */
class HandshakeTest {

    /**
     * Needs a finished handshake. It is also called by the other test classes after their own
     * handshakes.
     */
    static void assertData(Link link) throws Exception {
        assertEquals("ping", link.ourToPeer("ping"));
        assertEquals("pong", link.peerToOur("pong"));
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLSv1", "SSLv3" })
    void clientHandshake(String protocol) throws Exception {
        Link link = Link.of(true, protocol, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        link.handshake();
        assertEquals(protocol, link.ours.getSession().getProtocol());
        assertEquals(protocol, link.peer.getSession().getProtocol());
        assertEquals("SSL_RSA_WITH_3DES_EDE_CBC_SHA", link.ours.getSession().getCipherSuite());
        assertData(link);
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLSv1", "SSLv3" })
    void serverHandshakeWithUnknownSuitesAndExtensions(String protocol) throws Exception {
        // Our engine is the server here, so it must skip the suites it does not know and ignore
        // the JDK client's extensions.
        Link link = Link.of(false, protocol, "SSL_RSA_WITH_RC4_128_MD5");
        // suites this engine does not know come first; the JDK sends extensions too
        link.peer.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_EMPTY_RENEGOTIATION_INFO_SCSV", "SSL_RSA_WITH_RC4_128_MD5" });
        link.handshake();
        assertEquals(protocol, link.peer.getSession().getProtocol());
        assertEquals("SSL_RSA_WITH_RC4_128_MD5", link.peer.getSession().getCipherSuite());
        assertData(link);
    }

    @ParameterizedTest
    @ValueSource(strings = { "SSL_RSA_WITH_NULL_SHA", "SSL_RSA_WITH_RC4_128_SHA",
        "SSL_RSA_WITH_DES_CBC_SHA" })
    void bulkCipherAndMac(String suite) throws Exception {
        Link link = Link.of(true, "TLSv1", suite);
        link.handshake();
        assertEquals(suite, link.peer.getSession().getCipherSuite());
        assertData(link);
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLSv1", "SSLv3" })
    void highestCommonVersionIsChosen(String peerMax) throws Exception {
        Link link = Link.of(false, "TLSv1", "SSL_RSA_WITH_RC4_128_SHA");
        // Both sides allow SSLv3 and TLSv1, and the peer's highest is peerMax. Our server must
        // settle on peerMax: TLSv1 in one case, and SSLv3 when the peer's list is SSLv3 twice.
        link.ours.setEnabledProtocols(new String[] { "SSLv3", "TLSv1" });
        link.peer.setEnabledProtocols(new String[] { "SSLv3", peerMax });
        link.handshake();
        assertEquals(peerMax, link.ours.getSession().getProtocol());
    }
}
