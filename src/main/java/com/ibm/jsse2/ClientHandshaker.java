/*
 * Runs the client side of a handshake. createFirstMessage builds the ClientHello, offering a
 * cached session for this host and port when one qualifies. processHandshakeMessage then handles
 * each server message as it arrives. The fields carry state from one message to the next: the
 * ServerHello sets the version, the suite and the session, and the certificate sets serverKey,
 * which a signed ServerKeyExchange then needs. ServerKeyExchange and CertificateRequest leave the
 * ephemeral key, the DH values or the request for serverHelloDone, which sends the client's whole
 * flight. The server's Finished ends the handshake, and a new session is cached at that point.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;

/**
 * The client side of the handshake: ClientHello, then the server's messages,
 * the key exchange, and ChangeCipherSpec and Finished both ways; a resumed
 * session skips the key exchange.
 */
final class ClientHandshaker extends HandshakeEngine {

    // the cached session offered for resumption
    private SslSession resumable;
    /**
     * True only when the server echoes the session id that was offered.
     */
    private boolean resuming;

    private PublicKey serverKey;
    private PublicKey ephemeralKey;
    private DHParams dh;
    private BigInteger serverY;
    private HandshakeMessage.CertificateRequestMessage certRequest;

    ClientHandshaker(EngineHost host, EngineConfig config, ProtocolList protocolList) {
        super(host, config, protocolList, debugLogger != null, true);
    }

    HandshakeMessage createFirstMessage() throws SSLException {
        HandshakeMessage.ClientHelloMessage hello =
            new HandshakeMessage.ClientHelloMessage(config.random, protocolList.max);
        clientRandom = hello.random;
        String host = channel.getHostName();
        if (host != null) {
            // Resumption is tried only when the host is known, and only with a valid cached
            // session whose protocol is enabled and whose suite is usable.
            SslSession cached = config.clientCache.findSessionByHost(host, channel.getPort());
            if (cached != null && cached.isValid()
                && protocolList.contains(cached.getProtocolVersion())
                && isCipherUsable(cached.getSuite())) {
                resumable = cached;
            }
        }
        // With no session to resume and session creation disabled, a handshake_failure alert (40)
        // is raised before anything is sent.
        if (resumable == null && !enableSessionCreation) {
            channel.fatal((byte) 40, "No existing session to resume");
        }
        // An empty session id asks the server for a new session.
        hello.sessionId = resumable != null ? resumable.getSessionId() : new SessionId(new byte[0]);
        hello.cipherSuites = cipherSuites;
        return hello;
    }

    void processHandshakeMessage(byte type, int len) throws IOException {
        switch (type) {
        case HandshakeMessage.HELLO_REQUEST:
            // a new handshake answers it when none is in progress
            return;
        case HandshakeMessage.SERVER_HELLO:
            serverHello(len);
            break;
        case HandshakeMessage.CERTIFICATE:
            HandshakeMessage.CertificateMessage cert = new HandshakeMessage.CertificateMessage(hsIn);
            print(cert);
            serverKey = checkPeer(cert.getChain(), keyExchange.name);
            break;
        case HandshakeMessage.SERVER_KEY_EXCHANGE:
            serverKeyExchange(len);
            break;
        case HandshakeMessage.CERTIFICATE_REQUEST:
            certRequest = new HandshakeMessage.CertificateRequestMessage(hsIn);
            print(certRequest);
            break;
        case HandshakeMessage.SERVER_HELLO_DONE:
            print(new HandshakeMessage.ServerHelloDoneMessage(hsIn));
            serverHelloDone();
            break;
        case HandshakeMessage.FINISHED:
            finished(HandshakeMessage.FinishedMessage.SERVER, HandshakeMessage.FinishedMessage.CLIENT);
            // Only new sessions with a non-empty id are cached, so a server that returns an empty
            // id gets no resumption.
            if (!resuming && session.getSessionId().getLength() != 0) {
                config.clientCache.putSession(session);
            }
            break;
        default:
            throw new SSLProtocolException("Unexpected handshake message: " + type);
        }
        // Reached only for handled messages; HELLO_REQUEST returns before this line and unknown
        // types throw.
        lastReceived = type;
    }

    private void serverHello(int len) throws IOException {
        HandshakeMessage.ServerHelloMessage hello = new HandshakeMessage.ServerHelloMessage(hsIn);
        // skip the extensions
        if (len > hello.getLength()) {
            hsIn.readBytes(len - hello.getLength());
        }
        print(hello);
        if (!protocolList.contains(hello.protocolVersion)) {
            channel.fatal((byte) 40, "Server chose " + hello.protocolVersion
                + ", not one of the enabled protocols");
        }
        // The version is set before the suite check because supports tests the suite against that
        // version.
        setVersion(hello.protocolVersion);
        if (!supports(hello.cipherSuite, version)) {
            channel.fatal((byte) 40, "Server chose cipher suite " + hello.cipherSuite
                + ", not one of the enabled suites");
        }
        setSuite(hello.cipherSuite);
        serverRandom = hello.random;
        // The server resumes by echoing the offered id. The suite and the version must then be the
        // same objects as the cached ones, and the key block is computed from the stored master
        // secret through a KeyBlockTask queued under its prefix.
        if (resumable != null && hello.sessionId.equals(resumable.getSessionId())) {
            if (resumable.getSuite() != suiteSpec || resumable.getProtocolVersion() != version) {
                channel.fatal((byte) 40, "Server resumed the session with other parameters");
            }
            resuming = true;
            session = resumable;
            session.setLastAccessedTime(System.currentTimeMillis());
            pendingTasks.put(KeyBlockTask.prefix, new KeyBlockTask(session.getMasterSecret()));
        } else {
            if (!enableSessionCreation) {
                channel.fatal((byte) 40, "New session creation is disabled");
            }
            // A new session takes the server's id together with the peer's host and port.
            session = new SslSession(version, suiteSpec, hello.sessionId,
                channel.getHostName(), channel.getPort());
        }
    }

    private void serverKeyExchange(int len) throws IOException {
        try {
            // With RSA_EXPORT, the signed temporary RSA key is checked against the certificate key
            // and is later used instead of it to encrypt the pre-master secret. Anonymous DH
            // parameters are read unsigned; other DH parameters are verified with serverKey over
            // both randoms.
            if (keyExchange == CipherSuites.RSA_EXPORT) {
                HandshakeMessage.RSAServerKeyExchangeMessage rsa =
                    new HandshakeMessage.RSAServerKeyExchangeMessage(hsIn, serverKey, len);
                print(rsa);
                if (!rsa.verify(serverKey, clientRandom, serverRandom)) {
                    channel.fatal((byte) 40, "Invalid signature of the ServerKeyExchange");
                }
                ephemeralKey = rsa.getPublicKey();
            } else {
                HandshakeMessage.DHServerKeyExchangeMessage dhe;
                if (keyExchange == CipherSuites.DH_ANON) {
                    dhe = new HandshakeMessage.DHServerKeyExchangeMessage(hsIn, suiteSpec.exportable);
                } else {
                    dhe = new HandshakeMessage.DHServerKeyExchangeMessage(hsIn, serverKey,
                        clientRandom.bytes, serverRandom.bytes, len, suiteSpec.exportable);
                }
                print(dhe);
                dh = new DHParams(dhe.getP(), dhe.getG(), config.random);
                serverY = dhe.getY();
            }
        }
        catch (SSLKeyException e) {
            channel.fatal((byte) 40, "Invalid signature of the ServerKeyExchange");
        }
        catch (GeneralSecurityException e) {
            channel.fatal((byte) 40, e);
        }
    }

    // Answers ServerHelloDone: certificate, key exchange, ChangeCipherSpec, Finished.
    private void serverHelloDone() throws IOException {
        hsIn.digestNow();
        PrivateKey key = null;
        if (certRequest != null) {
            // Requested certificate types are mapped to the key algorithm names the key manager
            // expects, and types other than RSA_SIGN and DSS_SIGN are dropped.
            ArrayList types = new ArrayList();
            for (int i = 0; i < certRequest.types.length; i++) {
                if (certRequest.types[i] == HandshakeMessage.CertificateRequestMessage.RSA_SIGN) {
                    types.add("RSA");
                } else if (certRequest.types[i] == HandshakeMessage.CertificateRequestMessage.DSS_SIGN) {
                    types.add("DSA");
                }
            }
            X509KeyManager km = config.keyManager;
            String alias = km == null ? null : km.chooseClientAlias(
                (String[]) types.toArray(new String[types.size()]), certRequest.getAuthorities(), null);
            // Without a key manager or a matching alias no chain is sent. SSL 3.0 then sends a
            // no_certificate warning, while later versions send an empty Certificate message.
            X509Certificate[] chain = alias == null ? null : km.getCertificateChain(alias);
            if (chain != null) {
                key = km.getPrivateKey(alias);
                send(new HandshakeMessage.CertificateMessage(chain));
                session.setLocalCertificates(chain);
            } else if (version == ProtocolVersion.SSL30) {
                // no_certificate
                channel.sendWarning((byte) 41);
            } else {
                send(new HandshakeMessage.CertificateMessage(new X509Certificate[0]));
            }
        }
        try {
            byte[] preMaster;
            if (keyExchange == CipherSuites.RSA || keyExchange == CipherSuites.RSA_EXPORT) {
                // The pre-master secret is encrypted to the ephemeral RSA key when the server sent
                // one, otherwise to the certificate key. For DH, the client sends its own public
                // value and agrees on the secret using serverY.
                RSAClientKeyExchange rsa = new RSAClientKeyExchange(version, protocolList.max,
                    config.random, ephemeralKey != null ? ephemeralKey : serverKey);
                send(rsa);
                preMaster = rsa.preMaster;
            } else {
                send(new DHClientKeyExchange(dh.getY()));
                preMaster = dh.getAgreedSecret(serverY);
            }
            deriveMasterSecret(preMaster);
            // CertificateVerify is sent only when a client certificate was sent, and only after
            // the master secret has been derived.
            if (key != null) {
                send(new HandshakeMessage.CertificateVerifyMessage(version, handshakeHash, key,
                    session.getMasterSecret(), config.random));
            }
        }
        catch (GeneralSecurityException e) {
            channel.fatal((byte) 40, e);
        }
        // The client's ChangeCipherSpec and Finished close its flight; lastSent records Finished
        // as the last message sent.
        sendChangeCipherSpec(new HandshakeMessage.FinishedMessage(version, handshakeHash,
            HandshakeMessage.FinishedMessage.CLIENT, session.getMasterSecret()));
        lastSent = HandshakeMessage.FINISHED;
    }

    // Warning alerts other than close_notify need nothing of the client.
    void processWarningAlert(byte description) {
    }

    ProtoSSLEngineResult.Status handshakeStatus() throws IOException {
        // a handshaker that has not started sends its ClientHello first
        return status(!hasStarted());
    }

    ProtoSSLEngineResult.Status produceOutput() throws IOException {
        return handshakeStatus();
    }
}
