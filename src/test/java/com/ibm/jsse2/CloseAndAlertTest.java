/*
 * Checks how engines close and fail. It covers close_notify sent by either side, closeInbound, and
 * the fatal alerts for a tampered record, for no shared suite or protocol, and for untrusted
 * certificates, with the alert name checked on both engines.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.ProtoSSLEngineResult.Status;

/**
 * close_notify both ways, and the fatal alerts of failed records and handshakes.
 */
class CloseAndAlertTest {

    /**
     * The actual message is the failure text, so a wrong alert name shows up in the test report.
     */
    private static void assertNames(String alert, Exception e) {
        assertTrue(e.getMessage().contains(alert), e.getMessage());
    }

    @Test
    void closeBothWays() throws Exception {
        Link link = Link.of(true, "TLSv1", "SSL_RSA_WITH_RC4_128_SHA");
        link.handshake();
        link.ours.closeOutbound();
        // After closeOutbound, a wrap with no source emits close_notify and reports CLOSED.
        ProtoSSLEngineResult r = link.ours.wrap((ByteBuffer) null, link.toPeer);
        assertEquals(Status.CLOSED, r.getStatus());
        assertTrue(r.outBytesProduced() > 0);
        assertTrue(link.ours.isOutboundDone());
        link.toPeer.flip();
        assertEquals(SSLEngineResult.Status.CLOSED, link.peer.unwrap(link.toPeer, link.peerApp).getStatus());
        assertTrue(link.peer.isInboundDone());
        // Once closed, wrap and unwrap both return CLOSED for any further input.
        assertEquals(Status.CLOSED, link.ours.wrap(ByteBuffer.wrap(new byte[1]), link.toPeer).getStatus());
        assertEquals(Status.CLOSED, link.ours.unwrap(ByteBuffer.wrap(new byte[1]), link.ourApp).getStatus());

        Link other = Link.of(false, "SSLv3", "SSL_RSA_WITH_RC4_128_SHA");
        other.handshake();
        other.peer.closeOutbound();
        other.peer.wrap(ByteBuffer.allocate(0), other.toUs);
        other.toUs.flip();
        // The peer's close_notify is only seen once unwrapped, so inbound stays open until then.
        assertFalse(other.ours.isInboundDone());
        assertEquals(Status.CLOSED, other.ours.unwrap(other.toUs, other.ourApp).getStatus());
        assertTrue(other.ours.isInboundDone());

        Link third = Link.of(true, "TLSv1", "SSL_RSA_WITH_RC4_128_SHA");
        third.handshake();
        // closeInbound marks inbound as done at once. The following wrap still emits an alert,
        // which the peer reads as CLOSED.
        third.ours.closeInbound();
        assertTrue(third.ours.isInboundDone());
        assertEquals(Status.CLOSED, third.ours.wrap((ByteBuffer) null, third.toPeer).getStatus());
        third.toPeer.flip();
        assertEquals(SSLEngineResult.Status.CLOSED, third.peer.unwrap(third.toPeer, third.peerApp).getStatus());
    }

    @Test
    void tamperedRecordSendsBadRecordMac() throws Exception {
        Link link = Link.of(true, "TLSv1", "SSL_RSA_WITH_RC4_128_SHA");
        link.handshake();
        link.peer.wrap(ByteBuffer.wrap("secret".getBytes("UTF-8")), link.toUs);
        // Index 7 falls after the 5-byte record header, inside the encrypted data, so the MAC
        // check fails.
        link.toUs.put(7, (byte) (link.toUs.get(7) ^ 1));
        link.toUs.flip();
        assertNames("bad_record_mac", assertThrows(SSLException.class,
            () -> link.ours.unwrap(link.toUs, link.ourApp)));
        link.toUs.clear();
        assertNames("bad_record_mac", link.peerFailure());
    }

    @Test
    void noCommonSuiteOrProtocolIsAHandshakeFailure() throws Exception {
        Link suites = Link.of(false, "TLSv1", "SSL_RSA_WITH_RC4_128_SHA");
        // Our server enables only RC4 and the peer only 3DES, so the suite search finds nothing.
        suites.peer.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_3DES_EDE_CBC_SHA" });
        assertNames("handshake_failure", assertThrows(SSLException.class, suites::handshake));
        assertNames("handshake_failure", suites.peerFailure());

        Link protocols = Link.of(false, "TLSv1", "SSL_RSA_WITH_RC4_128_SHA");
        // The JDK client offers only SSLv3 while our server enables only TLSv1, so version
        // selection fails.
        protocols.peer.setEnabledProtocols(new String[] { "SSLv3" });
        assertNames("handshake_failure", assertThrows(SSLException.class, protocols::handshake));
        assertNames("handshake_failure", protocols.peerFailure());
    }

    @Test
    void untrustedCertificatesAreRefusedWithAFatalAlert() throws Exception {
        // our client does not trust the JDK server
        EngineConfig config = new EngineConfig(null,
            Link.trust("client-dsa.p12").getTrustManagers(), null);
        Link link = Link.of(config, Link.jdkContext("server.p12"), true, "TLSv1",
            "SSL_RSA_WITH_RC4_128_SHA");
        assertNames("certificate_unknown", assertThrows(SSLException.class, link::handshake));
        assertNames("certificate_unknown", link.peerFailure());

        // the JDK client does not trust our server: its alert is named
        javax.net.ssl.SSLContext untrusting = javax.net.ssl.SSLContext.getInstance("TLS");
        untrusting.init(null, Link.trust("client-dsa.p12").getTrustManagers(), null);
        Link peer = Link.of(Link.config("server.p12"), untrusting, false, "TLSv1",
            "SSL_RSA_WITH_RC4_128_SHA");
        // When the JDK client fails first, its pending alert is wrapped into toUs, and our unwrap
        // of it throws the exception that assertThrows captures.
        SSLException e = assertThrows(SSLException.class, () -> {
            try {
                peer.handshake();
            }
            catch (SSLException fromPeer) {
                // the JDK failed first: it sends its alert to our engine
                peer.peer.wrap(ByteBuffer.allocate(0), peer.toUs);
                peer.toUs.flip();
                peer.ours.unwrap(peer.toUs, peer.ourApp);
            }
        });
        assertNames("certificate_unknown", e);
    }
}
