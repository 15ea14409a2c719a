package com.ibm.jsse2;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The settings that engines share: key and trust managers, the random
 * source, the enabled protocols and the client and server session caches.
 */
public class EngineConfig {

    String[] protocolNames = ProtocolList.getSupported().getNames();

    final X509KeyManager keyManager;
    final X509TrustManager trustManager;
    final SecureRandom random;

    final SessionCache clientCache = new SessionCache();
    final SessionCache serverCache = new SessionCache();

    /**
     * The first X509KeyManager and X509TrustManager of the arrays are used;
     * without a key manager no certificate is sent, without a trust manager
     * none is accepted.
     */
    public EngineConfig(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
        keyManager = (X509KeyManager) first(km, X509KeyManager.class);
        trustManager = (X509TrustManager) first(tm, X509TrustManager.class);
        this.random = random != null ? random : new SecureRandom();
    }

    private static Object first(Object[] managers, Class type) {
        for (int i = 0; managers != null && i < managers.length; i++) {
            if (type.isInstance(managers[i])) {
                return managers[i];
            }
        }
        return null;
    }

    /** Creates an engine in client mode. */
    public ProtoSSLEngine createEngine() {
        return new ProtoSSLEngineImpl(this);
    }

    /** Creates an engine in client mode for the given peer, whose session a client resumes. */
    public ProtoSSLEngine createEngine(String peerHost, int peerPort) {
        return new ProtoSSLEngineImpl(this, peerHost, peerPort);
    }
}
