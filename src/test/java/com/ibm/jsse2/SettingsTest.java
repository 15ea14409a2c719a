/*
 * Checks the settings of a ProtoSSLEngine made by Link.config(null).createEngine(): which cipher
 * suites and protocols it reports and accepts, its mode, its client-auth flags and its buffer
 * sizes. Each test builds its own engine, so changes made in one test do not reach the other. The
 * second test also checks that the mode can no longer change once wrap has been called.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The engine's settings before and after a handshake starts.
 */
class SettingsTest {

    @Test
    void cipherSuitesAndProtocols() throws Exception {
        ProtoSSLEngine engine = Link.config(null).createEngine();
        List supported = Arrays.asList(engine.getSupportedCipherSuites());
        List enabled = Arrays.asList(engine.getEnabledCipherSuites());
        // 19 suites are supported, but the default enabled list keeps the export RC4 suite and
        // leaves out the null-cipher and anonymous suites.
        assertEquals(19, supported.size());
        assertTrue(supported.contains("SSL_RSA_WITH_NULL_MD5"));
        assertTrue(supported.contains("SSL_DH_anon_WITH_RC4_128_MD5"));
        assertTrue(enabled.contains("SSL_RSA_EXPORT_WITH_RC4_40_MD5"));
        assertFalse(enabled.contains("SSL_RSA_WITH_NULL_MD5"));
        assertFalse(enabled.contains("SSL_DH_anon_WITH_RC4_128_MD5"));

        // Setting replaces the whole enabled list rather than adding to it, as the exact-array
        // check shows.
        engine.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_RC4_128_MD5" });
        assertArrayEquals(new String[] { "SSL_RSA_WITH_RC4_128_MD5" }, engine.getEnabledCipherSuites());
        // A suite name outside the supported list throws instead of being ignored.
        assertThrows(IllegalArgumentException.class,
            () -> engine.setEnabledCipherSuites(new String[] { "TLS_AES_128_GCM_SHA256" }));

        // Only SSLv3 and TLSv1 are supported, in that order, so TLSv1.2 is refused.
        assertArrayEquals(new String[] { "SSLv3", "TLSv1" }, engine.getSupportedProtocols());
        engine.setEnabledProtocols(new String[] { "SSLv3" });
        assertArrayEquals(new String[] { "SSLv3" }, engine.getEnabledProtocols());
        assertThrows(IllegalArgumentException.class,
            () -> engine.setEnabledProtocols(new String[] { "TLSv1.2" }));
    }

    @Test
    void modeClientAuthAndBufferSizes() throws Exception {
        ProtoSSLEngine engine = Link.config(null).createEngine();
        assertTrue(engine.getUseClientMode());
        engine.setUseClientMode(false);
        assertFalse(engine.getUseClientMode());
        // Need and want are exclusive: setting one clears the other.
        engine.setNeedClientAuth(true);
        assertTrue(engine.getNeedClientAuth());
        assertFalse(engine.getWantClientAuth());
        engine.setWantClientAuth(true);
        assertTrue(engine.getWantClientAuth());
        assertFalse(engine.getNeedClientAuth());
        assertEquals(16384, engine.getApplicationBufferSize());
        // The packet buffer is 2048 bytes larger than the application buffer, and the session
        // reports the same size.
        assertEquals(16384 + 2048, engine.getPacketBufferSize());
        assertEquals(engine.getPacketBufferSize(), engine.getSession().getPacketBufferSize());

        engine.setUseClientMode(true);
        // A single wrap with a null source is enough to fix the mode, after which switching to
        // server mode throws.
        engine.wrap((ByteBuffer) null, ByteBuffer.allocate(engine.getPacketBufferSize()));
        assertThrows(IllegalArgumentException.class, () -> engine.setUseClientMode(false));
    }
}
