/*
 * Tests client authentication between our engine and the JDK's, with our engine as server and then
 * as client. It checks the certificate subjects seen by each session and that data still flows. It
 * also shows that a missing client certificate is accepted in want mode and ends the handshake
 * with handshake_failure in need mode.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Client authentication with the JDK's SSLEngine in either role.
 */
class ClientAuthTest {

    /**
     * Reads the subject's distinguished name so it can be compared with the expected CN string.
     */
    private static String subject(java.security.cert.Certificate cert) {
        return ((X509Certificate) cert).getSubjectX500Principal().getName();
    }

    @ParameterizedTest
    @CsvSource({ "client-rsa.p12, TLSv1, CN=client-rsa", "client-dsa.p12, SSLv3, CN=client-dsa",
                 "client-dsa.p12, TLSv1, CN=client-dsa", "client-rsa.p12, SSLv3, CN=client-rsa" })
    void ourServerNeedsTheClientCertificate(String keys, String protocol, String name)
        throws Exception {
        // false puts our engine in the server role; Link.config and Link.jdkContext load the named
        // key stores for our side and the JDK side.
        Link link = Link.of(Link.config("server.p12"), Link.jdkContext(keys), false, protocol,
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        link.ours.setNeedClientAuth(true);
        link.handshake();
        assertEquals(name, subject(link.ours.getSession().getPeerCertificates()[0]));
        // The older javax.security.cert chain must report the same subject as the
        // java.security.cert array.
        assertEquals(name, link.ours.getSession().getPeerCertificateChain()[0].getSubjectDN().getName());
        assertEquals("CN=server-rsa", subject(link.ours.getSession().getLocalCertificates()[0]));
        HandshakeTest.assertData(link);
    }

    @ParameterizedTest
    @CsvSource({ "client-rsa.p12, SSLv3, CN=client-rsa", "client-dsa.p12, TLSv1, CN=client-dsa" })
    void ourClientSendsItsCertificate(String keys, String protocol, String name) throws Exception {
        // true puts our engine in the client role. The DHE_RSA suite makes the JDK server sign its
        // key exchange, and we ask it to demand our certificate.
        Link link = Link.of(Link.config(keys), Link.jdkContext("server.p12"), true, protocol,
            "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        link.peer.setNeedClientAuth(true);
        link.handshake();
        assertEquals(name, subject(link.peer.getSession().getPeerCertificates()[0]));
        assertEquals(name, subject(link.ours.getSession().getLocalCertificates()[0]));
        assertEquals("CN=server-rsa", subject(link.ours.getSession().getPeerCertificates()[0]));
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLSv1", "SSLv3" })
    void withoutCertificateWantSucceedsAndNeedFails(String protocol) throws Exception {
        // our server wants: the JDK client has no key
        Link want = Link.of(Link.config("server.p12"), Link.jdkContext(null), false, protocol,
            "SSL_RSA_WITH_RC4_128_SHA");
        want.ours.setWantClientAuth(true);
        want.handshake();
        HandshakeTest.assertData(want);

        // our client has no key: the JDK server wants one
        Link ourClient = Link.of(Link.config(null), Link.jdkContext("server.p12"), true, protocol,
            "SSL_RSA_WITH_RC4_128_SHA");
        ourClient.peer.setWantClientAuth(true);
        ourClient.handshake();
        HandshakeTest.assertData(ourClient);

        Link need = Link.of(Link.config("server.p12"), Link.jdkContext(null), false, protocol,
            "SSL_RSA_WITH_RC4_128_SHA");
        need.ours.setNeedClientAuth(true);
        // Need mode turns the empty certificate into fatal alert 40, which is named
        // handshake_failure.
        SSLException e = assertThrows(SSLException.class, need::handshake);
        assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
        // the alert reaches the peer
        e = need.peerFailure();
        assertTrue(e instanceof SSLHandshakeException && e.getMessage().contains("handshake_failure"),
            e.getMessage());
    }
}
