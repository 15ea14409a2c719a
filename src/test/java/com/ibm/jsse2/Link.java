package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse2.ProtoSSLEngineResult.Status;

/**
 * Test helper: one of our engines and the JDK's SSLEngine as its peer,
 * joined in memory, with the test keystores.
 */
final class Link {

    static {
        // let the JDK peer use SSLv3, TLSv1 and the old suites and keys
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");
        // the JDK resumes sessions without the extended master secret only so
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
    }

    static KeyStore keyStore(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = Link.class.getResourceAsStream("/" + name);
        ks.load(in, "changeit".toCharArray());
        in.close();
        return ks;
    }

    static KeyManagerFactory keys(String name) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore(name), "changeit".toCharArray());
        return kmf;
    }

    static TrustManagerFactory trust(String name) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keyStore(name));
        return tmf;
    }

    // Our config with the given key store (or none) and the test trust store.
    static EngineConfig config(String keyStore) throws Exception {
        return new EngineConfig(keyStore == null ? null : keys(keyStore).getKeyManagers(),
            trust("trust.p12").getTrustManagers(), null);
    }

    static SSLContext jdkContext(String keyStore) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keyStore == null ? null : keys(keyStore).getKeyManagers(),
            trust("trust.p12").getTrustManagers(), null);
        return ctx;
    }

    /**
     * Our engine (client or server, with the server keys) and a JDK engine in
     * the other role, both limited to the protocol and suite.
     */
    static Link of(boolean ourClient, String protocol, String suite) throws Exception {
        return of(config("server.p12"), jdkContext("server.p12"), ourClient, protocol, suite);
    }

    static Link of(EngineConfig config, SSLContext peerContext, boolean ourClient,
                   String protocol, String suite) throws Exception {
        ProtoSSLEngine ours = config.createEngine("localhost", 4433);
        ours.setUseClientMode(ourClient);
        ours.setEnabledProtocols(new String[] { protocol });
        ours.setEnabledCipherSuites(new String[] { suite });
        SSLEngine peer = peerContext.createSSLEngine("localhost", 4433);
        peer.setUseClientMode(!ourClient);
        peer.setEnabledProtocols(new String[] { protocol });
        peer.setEnabledCipherSuites(new String[] { suite });
        return new Link(ours, peer);
    }

    final ProtoSSLEngine ours;
    final SSLEngine peer;
    final ByteBuffer toPeer = ByteBuffer.allocate(1 << 17);
    final ByteBuffer toUs = ByteBuffer.allocate(1 << 17);
    final ByteBuffer ourApp = ByteBuffer.allocate(1 << 15);
    final ByteBuffer peerApp = ByteBuffer.allocate(1 << 15);
    Status status;
    int tasks;

    Link(ProtoSSLEngine ours, SSLEngine peer) {
        this.ours = ours;
        this.peer = peer;
        status = ours.getUseClientMode() ? Status.HS_NEED_WRAP : Status.HS_NEED_UNWRAP;
    }

    // Runs the handshake until both sides are done with it.
    void handshake() throws Exception {
        peer.beginHandshake();
        run();
    }

    // A new handshake on an established link, begun by our engine or by the peer.
    void renegotiate(boolean byUs) throws Exception {
        if (byUs) {
            ours.beginHandshake();
            status = Status.HS_NEED_WRAP;
        } else {
            peer.beginHandshake();
            status = Status.HS_NEED_UNWRAP;
        }
        run();
    }

    private void run() throws Exception {
        boolean ourDone = false;
        for (int i = 0; i < 100; i++) {
            stepPeer();
            if (!ourDone) {
                ourDone = stepUs();
            }
            if (ourDone && !isPeerHandshaking() && toPeer.position() == 0 && toUs.position() == 0) {
                return;
            }
        }
        throw new IllegalStateException("handshake did not finish: ours " + status
            + ", peer " + peer.getHandshakeStatus());
    }

    private boolean isPeerHandshaking() {
        SSLEngineResult.HandshakeStatus hs = peer.getHandshakeStatus();
        return hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
            && hs != SSLEngineResult.HandshakeStatus.FINISHED;
    }

    // Our side, as a caller follows the statuses; true when the handshake finished.
    private boolean stepUs() throws Exception {
        for (;;) {
            if (status == Status.HS_FINISHED) {
                return true;
            } else if (status == Status.HS_NEED_TASK) {
                Runnable task;
                while ((task = ours.getDelegatedTask()) != null) {
                    task.run();
                    tasks++;
                }
                status = ours.wrap((ByteBuffer) null, toPeer).getStatus();
            } else if (status == Status.HS_NEED_WRAP) {
                status = ours.wrap((ByteBuffer) null, toPeer).getStatus();
            } else {
                if (toUs.position() == 0) {
                    return false;
                }
                toUs.flip();
                ourApp.clear();
                ProtoSSLEngineResult r = ours.unwrap(toUs, ourApp);
                toUs.compact();
                if (r.getStatus() == Status.BUFFER_UNDERFLOW) {
                    return false;
                }
                status = r.getStatus();
            }
        }
    }

    // The JDK side, as far as it goes without more input.
    void stepPeer() throws SSLException {
        for (;;) {
            SSLEngineResult.HandshakeStatus hs = peer.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = peer.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                peer.wrap(ByteBuffer.allocate(0), toUs);
            } else if (toPeer.position() > 0) {
                toPeer.flip();
                SSLEngineResult r = peer.unwrap(toPeer, peerApp);
                toPeer.compact();
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                    || r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    return;
                }
            } else {
                return;
            }
        }
    }

    // Sends what our engine has queued (an alert) and returns the peer's exception.
    SSLException peerFailure() throws Exception {
        ours.wrap((ByteBuffer) null, toPeer);
        try {
            stepPeer();
        }
        catch (SSLException e) {
            return e;
        }
        throw new IllegalStateException("the peer did not fail");
    }

    // Sends text from our engine and returns what the peer received.
    String ourToPeer(String text) throws Exception {
        ProtoSSLEngineResult r = ours.wrap(ByteBuffer.wrap(text.getBytes("UTF-8")), toPeer);
        if (r.getStatus() != Status.OK) {
            throw new IllegalStateException("wrap: " + r);
        }
        peerApp.clear();
        stepPeer();
        peerApp.flip();
        byte[] b = new byte[peerApp.remaining()];
        peerApp.get(b);
        peerApp.clear();
        return new String(b, "UTF-8");
    }

    // Sends text from the peer and returns what our engine received.
    String peerToOur(String text) throws Exception {
        peer.wrap(ByteBuffer.wrap(text.getBytes("UTF-8")), toUs);
        StringBuffer got = new StringBuffer();
        while (toUs.position() > 0) {
            toUs.flip();
            ourApp.clear();
            ProtoSSLEngineResult r = ours.unwrap(toUs, ourApp);
            toUs.compact();
            if (r.getStatus() != Status.OK) {
                throw new IllegalStateException("unwrap: " + r);
            }
            byte[] b = new byte[ourApp.remaining()];
            ourApp.get(b);
            got.append(new String(b, "UTF-8"));
        }
        return got.toString();
    }
}
