/*
 * Runs the server side of the handshake, driven by processHandshakeMessage for each incoming
 * message type. clientHello picks the version and either resumes a cached session or picks a suite
 * and key, then sends the whole first flight. The fields it sets (certChain, privateKey,
 * ephemeralKey, dh) are read later by clientKeyExchange to recover the premaster secret. A resumed
 * session's ChangeCipherSpec and Finished are held back until produceOutput finds the key block
 * task done. lastSent tells the Finished handling whether the handshake was full or resumed.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * The server side of the handshake: answers a ClientHello with a new or a
 * resumed session, takes the client's key exchange and certificate, and
 * sends ChangeCipherSpec and Finished; HelloRequest asks a client for a
 * new handshake.
 */
final class ServerHandshaker extends HandshakeEngine {

    /**
     * The client authentication mode, compared with CLIENT_AUTH_NONE and CLIENT_AUTH_NEED;
     * setClientAuth can change it between handshakes.
     */
    private byte clientAuth;

    // the server's certificate and key for the chosen suite
    private X509Certificate[] certChain;
    private PrivateKey privateKey;

    // the key that decrypts the premaster secret of RSA_EXPORT, if not privateKey
    private PrivateKey ephemeralKey;
    /**
     * The Diffie-Hellman parameters sent in ServerKeyExchange, kept so that clientKeyExchange can
     * agree on the secret with the client's value.
     */
    private DHParams dh;
    /**
     * The public key from the client's certificate, used to check CertificateVerify.
     */
    private PublicKey clientKey;

    // a resumed session's ChangeCipherSpec and Finished wait for the key block
    private boolean resumeFlight;

    ServerHandshaker(EngineHost host, EngineConfig config, ProtocolList protocolList,
                     byte clientAuth) {
        super(host, config, protocolList, debugLogger != null, false);
        this.clientAuth = clientAuth;
    }

    void setClientAuth(byte clientAuth) {
        this.clientAuth = clientAuth;
    }

    HandshakeMessage createFirstMessage() {
        return new HandshakeMessage.HelloRequestMessage();
    }

    void processHandshakeMessage(byte type, int len) throws IOException {
        switch (type) {
        case HandshakeMessage.CLIENT_HELLO:
            clientHello(len);
            break;
        case HandshakeMessage.CERTIFICATE:
            HandshakeMessage.CertificateMessage cert = new HandshakeMessage.CertificateMessage(hsIn);
            print(cert);
            X509Certificate[] chain = cert.getChain();
            // An empty chain is handled like warning alert 41, so processWarningAlert refuses it
            // only in need mode.
            if (chain.length == 0) {
                processWarningAlert((byte) 41);
                break;
            }
            clientKey = checkPeer(chain, chain[0].getPublicKey().getAlgorithm());
            break;
        case HandshakeMessage.CLIENT_KEY_EXCHANGE:
            clientKeyExchange(len);
            break;
        case HandshakeMessage.CERTIFICATE_VERIFY:
            HandshakeMessage.CertificateVerifyMessage verify =
                new HandshakeMessage.CertificateVerifyMessage(hsIn);
            print(verify);
            try {
                // The signature is checked against the running handshake hash; the master secret
                // is passed as well, since the SSL 3.0 form of the hash uses it.
                if (!verify.verify(version, handshakeHash, clientKey, session.getMasterSecret())) {
                    channel.fatal((byte) 40, "Invalid CertificateVerify signature");
                }
            }
            catch (GeneralSecurityException e) {
                channel.fatal((byte) 40, e);
            }
            break;
        case HandshakeMessage.FINISHED:
            // a full handshake: the server's Finished follows the client's
            boolean full = lastSent != HandshakeMessage.FINISHED;
            finished(HandshakeMessage.FinishedMessage.CLIENT, HandshakeMessage.FinishedMessage.SERVER);
            // Only sessions from full handshakes that carry a non-empty session ID are put in the
            // cache.
            if (full && session.getSessionId().getLength() != 0) {
                config.serverCache.putSession(session);
            }
            break;
        default:
            throw new SSLProtocolException("Unexpected handshake message: " + type);
        }
        lastReceived = type;
    }

    private void clientHello(int len) throws IOException {
        // The parser may read less than len. For example, if len is 80 and the parser reads 70
        // bytes, the remaining 10 bytes of extensions are skipped so that the next message starts
        // in the right place.
        int start = hsIn.available();
        HandshakeMessage.ClientHelloMessage hello = new HandshakeMessage.ClientHelloMessage(hsIn);
        // skip the extensions
        int read = start - hsIn.available();
        if (len > read) {
            hsIn.readBytes(len - read);
        }
        print(hello);
        hsIn.digestNow();

        // Picks the highest enabled version that the client's version allows. A client offering
        // 0x0302 with both versions enabled gets TLS10; a client offering 0x0300 to a server with
        // only TLSv1 enabled gets a fatal alert 40.
        ProtocolVersion v = null;
        if (hello.protocolVersion.version >= ProtocolVersion.TLS10.version
            && protocolList.contains(ProtocolVersion.TLS10)) {
            v = ProtocolVersion.TLS10;
        } else if (hello.protocolVersion.version >= ProtocolVersion.SSL30.version
            && protocolList.contains(ProtocolVersion.SSL30)) {
            v = ProtocolVersion.SSL30;
        } else {
            channel.fatal((byte) 40, "Client requested protocol " + hello.protocolVersion
                + ", not one of the enabled protocols");
        }
        setVersion(v);
        clientRandom = hello.random;
        serverRandom = new HandshakeRandom(config.random);

        HandshakeMessage.ServerHelloMessage reply = new HandshakeMessage.ServerHelloMessage();
        reply.protocolVersion = version;
        reply.random = serverRandom;

        SslSession cached = null;
        if (hello.sessionId.getLength() != 0) {
            cached = config.serverCache.findSessionById(hello.sessionId.copyBytes());
        }
        // Resumes only if the cached session is valid, uses the version just chosen, and has a
        // suite the client still offers and this side can use.
        if (cached != null && cached.isValid() && cached.getProtocolVersion() == version
            && hello.cipherSuites.contains(cached.getSuite()) && isCipherUsable(cached.getSuite())) {
            // resume: ServerHello now, ChangeCipherSpec and Finished after the key block task
            setSuite(cached.getSuite());
            session = cached;
            session.setLastAccessedTime(System.currentTimeMillis());
            reply.sessionId = cached.getSessionId();
            reply.cipherSuite = suiteSpec;
            send(reply);
            hsOut.flush();
            lastSent = HandshakeMessage.SERVER_HELLO;
            // The key block is derived from the cached master secret by a task; produceOutput
            // sends the rest of the flight once it is done.
            pendingTasks.put(KeyBlockTask.prefix, new KeyBlockTask(session.getMasterSecret()));
            resumeFlight = true;
            return;
        }

        if (!enableSessionCreation) {
            channel.fatal((byte) 40, "New session creation is disabled");
        }
        CipherSuite suite = null;
        // Takes the first suite in the client's order that supports the version and for which
        // chooseKey finds a key. chooseKey is not called for suites rejected by supports.
        for (Iterator i = hello.cipherSuites.suites.iterator(); suite == null && i.hasNext();) {
            CipherSuite s = (CipherSuite) i.next();
            if (supports(s, version) && chooseKey(s)) {
                suite = s;
            }
        }
        if (suite == null) {
            channel.fatal((byte) 40, "No cipher suites in common");
        }
        setSuite(suite);
        session = new SslSession(version, suite, config.random,
            channel.getHostName(), channel.getPort());
        reply.sessionId = session.getSessionId();
        reply.cipherSuite = suite;
        send(reply);

        try {
            if (certChain != null) {
                send(new HandshakeMessage.CertificateMessage(certChain));
                session.setLocalCertificates(certChain);
            }
            // With RSA_EXPORT and a certificate key longer than 512 bits, a new 512-bit key pair
            // is sent in a ServerKeyExchange signed with privateKey. For example, a 1024-bit
            // certificate key leads to a ServerKeyExchange, and ephemeralKey later decrypts the
            // premaster secret. A key of 512 bits or fewer sends none.
            if (keyExchange == CipherSuites.RSA_EXPORT
                && ((RSAPublicKey) certChain[0].getPublicKey()).getModulus().bitLength() > 512) {
                // the export limit: a 512-bit ephemeral key, signed with the certificate's key
                KeyPairGenerator kpg = CryptoFactory.createKeyPairGenerator("RSA");
                kpg.initialize(512, config.random);
                KeyPair pair = kpg.generateKeyPair();
                send(new HandshakeMessage.RSAServerKeyExchangeMessage(pair.getPublic(), privateKey,
                    clientRandom, serverRandom, config.random));
                ephemeralKey = pair.getPrivate();
            } else if (keyExchange == CipherSuites.DH_ANON) {
                // Anonymous DH parameters are sent unsigned, while the DHE branch signs them over
                // both randoms.
                dh = new DHParams(suite.exportable, config.random);
                send(new HandshakeMessage.DHServerKeyExchangeMessage(dh));
            } else if (keyExchange == CipherSuites.DHE_RSA || keyExchange == CipherSuites.DHE_DSS) {
                dh = new DHParams(suite.exportable, config.random);
                send(new HandshakeMessage.DHServerKeyExchangeMessage(dh, privateKey,
                    clientRandom.bytes, serverRandom.bytes, config.random));
            }
        }
        catch (GeneralSecurityException e) {
            channel.fatal((byte) 40, e);
        }
        // A CertificateRequest is sent in want or need mode, but never for DH_ANON. Its issuer
        // list is empty when no trust manager is set.
        if (clientAuth != ProtoSSLEngineImpl.CLIENT_AUTH_NONE && keyExchange != CipherSuites.DH_ANON) {
            X509Certificate[] issuers = config.trustManager == null
                ? new X509Certificate[0] : config.trustManager.getAcceptedIssuers();
            send(new HandshakeMessage.CertificateRequestMessage(issuers, keyExchange));
        }
        send(new HandshakeMessage.ServerHelloDoneMessage());
        hsOut.flush();
        lastSent = HandshakeMessage.SERVER_HELLO_DONE;
    }

    // Picks the certificate and key for the suite with the key manager.
    private boolean chooseKey(CipherSuite suite) {
        // Suites whose key exchange names no key algorithm need no certificate and are accepted at
        // once.
        String keyAlgorithm = suite.keyExchange.keyAlgorithm;
        if (keyAlgorithm == null) {
            return true;
        }
        String alias = config.keyManager == null ? null
            : config.keyManager.chooseServerAlias(keyAlgorithm, null, null);
        if (alias == null) {
            return false;
        }
        certChain = config.keyManager.getCertificateChain(alias);
        privateKey = config.keyManager.getPrivateKey(alias);
        // The suite is accepted only if the alias yields both a chain and a private key.
        return certChain != null && privateKey != null;
    }

    private void clientKeyExchange(int len) throws IOException {
        byte[] preMaster = null;
        try {
            if (keyExchange == CipherSuites.RSA || keyExchange == CipherSuites.RSA_EXPORT) {
                // len is passed for SSL 3.0, where the encrypted secret has no length prefix. The
                // ephemeral export key takes precedence when one was made.
                RSAClientKeyExchange rsa = new RSAClientKeyExchange(version, hsIn, len,
                    ephemeralKey != null ? ephemeralKey : privateKey);
                print(rsa);
                preMaster = rsa.preMaster;
            } else {
                DHClientKeyExchange dhe = new DHClientKeyExchange(hsIn);
                print(dhe);
                // For the DH key exchanges, the premaster secret is agreed from the client's
                // public value and the parameters kept from clientHello.
                preMaster = dh.getAgreedSecret(dhe.getY());
            }
        }
        catch (GeneralSecurityException e) {
            channel.fatal((byte) 40, e);
        }
        deriveMasterSecret(preMaster);
    }

    // A client without a certificate: refused when one is needed.
    void processWarningAlert(byte description) throws SSLException {
        // Alert 41 is the description the CERTIFICATE case passes for an empty chain. In want mode
        // the handshake goes on without a client certificate.
        if (description == 41 && clientAuth == ProtoSSLEngineImpl.CLIENT_AUTH_NEED) {
            channel.fatal((byte) 40, "Client certificate required");
        }
    }

    ProtoSSLEngineResult.Status handshakeStatus() throws IOException {
        return status(resumeFlight);
    }

    ProtoSSLEngineResult.Status produceOutput() throws IOException {
        // resumeFlight is cleared before sending, so the ChangeCipherSpec and Finished go out only
        // once.
        if (resumeFlight && checkTask(KeyBlockTask.prefix)) {
            resumeFlight = false;
            sendChangeCipherSpec(new HandshakeMessage.FinishedMessage(version, handshakeHash,
                HandshakeMessage.FinishedMessage.SERVER, session.getMasterSecret()));
            // With lastSent set to FINISHED, the client's later Finished is treated as ending a
            // resumption, so the session is not cached again.
            lastSent = HandshakeMessage.FINISHED;
        }
        return handshakeStatus();
    }
}
