package com.ibm.jsse2;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A new handshake after data has flowed, begun by either side.
 */
class RenegotiationTest {

    @ParameterizedTest
    @CsvSource({ "true, true", "false, true", "true, false", "false, false" })
    void renegotiateAfterData(boolean ourClient, boolean byUs) throws Exception {
        Link link = Link.of(ourClient, "TLSv1", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        // without it a JDK client refuses to renegotiate with a server that does not know RFC 5746
        link.peer.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_EMPTY_RENEGOTIATION_INFO_SCSV" });
        link.handshake();
        HandshakeTest.assertData(link);
        link.renegotiate(byUs);
        HandshakeTest.assertData(link);
    }
}
