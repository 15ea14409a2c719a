/*
 * Drives one side of an SSL/TLS handshake: subclasses build and parse the individual messages,
 * while this base class frames incoming handshake bytes, sends the first message, ChangeCipherSpec
 * and Finished, and turns the premaster secret into session keys. Input records go through
 * processInput, which hands each complete message to processHandshakeMessage; replies go out
 * through send and hsOut. The master secret is derived first, then the key block, and that block
 * fills private key, IV and MAC secret fields that the create*Cipher methods each use once and
 * then clear. Pending tasks keyed by type, together with lastSent, lastReceived and outputQueued,
 * decide what status reports next.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

abstract class HandshakeEngine implements ProtocolConstants {

    ProtocolVersion version;
    ProtocolList protocolList; // protocols to negotiate with
    final boolean client; // client or server mode?
    EngineHost channel;
    EngineConfig config;
    HandshakeHashes handshakeHash;
    HandshakeInputStream hsIn;
    HandshakeOutputStream hsOut;

    HandshakeRandom clientRandom;
    HandshakeRandom serverRandom;
    SslSession session;
    boolean handshakeDone;
    boolean enableSessionCreation;
    boolean incomplete;
    /**
     * Type of the last handshake message written; -1 until startHandshake runs, which is what
     * hasStarted tests.
     */
    int lastSent;
    /**
     * Type of the last handshake message received, or -1 for none; isHandshakeComplete checks it
     * for FINISHED only when waitForPeerFinished is set.
     */
    int lastReceived = -1;

    CipherSuite suiteSpec;
    CipherSuite.KeyExchangeType keyExchange;
    CipherSuiteList cipherSuites; // used to check cipher suites
    /**
     * Delegated work keyed by task type string, for example KeyBlockTask.prefix; insertion order
     * decides which ready task takeReadyTask returns first.
     */
    LinkedHashMap pendingTasks = new LinkedHashMap();
    boolean waitForPeerFinished;
    /**
     * Set by send and cleared by status, so a burst of messages written during one input step
     * yields exactly one HS_NEED_WRAP.
     */
    boolean outputQueued; // messages were written while processing input

    private MessageDigest md5Digest, sha1Digest;
    private byte[] clientWriteKey, serverWriteKey, clientWriteIv, serverWriteIv;
    private byte[] clientMacSecret, serverMacSecret;
    static final Debug debugLogger = Debug.getInstance(decodeString(""));

    HandshakeEngine(EngineHost host, EngineConfig config,
                    ProtocolList protocolList, boolean debug, boolean client) {

        this.config = config;
        this.channel = host;
        this.client = client;
        enableSessionCreation = true;

        md5Digest = CryptoFactory.createMd5Digest();
        sha1Digest = CryptoFactory.createShaDigest();
        handshakeHash = new HandshakeHashes(debug);
        // initSession must run before setVersion, because setVersion writes through hsOut, which
        // initSession creates; the version it sets from protocolList.max is then replaced by
        // INITIAL_VERSION.
        initSession(protocolList);
        setVersion(INITIAL_VERSION);
        // Lets the input record layer feed received bytes into the same handshake hash the output
        // stream uses.
        host.getInputPipe().record.setHandshakeHash(handshakeHash);
        lastSent = -1;
    }

    void setVersion(ProtocolVersion protocolVersion) {
        version = protocolVersion;
        channel.setProtocolVersion(version);
        // Requires hsOut to exist, so this can only be called after initSession.
        hsOut.record.setVersion(protocolVersion);
    }
    void initSession(ProtocolList protocolList) {
        this.protocolList = protocolList;
        // The highest protocol in the list becomes the working version until a later setVersion
        // call replaces it.
        this.version = protocolList.max;
        ProtocolVersion hsVersion = protocolList.helloVersion;
        hsOut = new HandshakeOutputStream(version,
            hsVersion, handshakeHash, channel);
        hsIn = new HandshakeInputStream(handshakeHash);
        channel.getInputPipe().record.setHelloVersion(hsVersion);
    }

    void setSuite(CipherSuite suite) {
        suiteSpec = suite;
        keyExchange = suite.keyExchange;
    }

    boolean isCipherUsable(CipherSuite suite) {
        return cipherSuites.contains(suite) && suite.isAvailable();
    }

    boolean supports(CipherSuite suite, ProtocolVersion ver) {
        return isCipherUsable(suite) && suite.supports(ver);
    }

    void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }

    /**
     * Builds the decrypting cipher from the peer's write key and IV: a client reads what the
     * server wrote and a server reads what the client wrote. The fields are nulled after use, so
     * this must follow deriveKeyBlock and a second call would pass null keys.
     */
    CipherSpec createReadCipher() throws NoSuchAlgorithmException {
        CipherSuite.BulkCipher bulkCipher = suiteSpec.cipher;
        CipherSpec readCipher;
        if (client) {
            readCipher = bulkCipher.newCipher(version, serverWriteKey, serverWriteIv, false);
            serverWriteKey = serverWriteIv = null;
        }
        else {
            readCipher = bulkCipher.newCipher(version, clientWriteKey, clientWriteIv, false);
            clientWriteKey = clientWriteIv = null;
        }
        return readCipher;
    }

    /**
     * Mirror of createReadCipher, using this side's own write key and IV, which are likewise
     * cleared once the cipher exists.
     */
    CipherSpec createWriteCipher() throws NoSuchAlgorithmException {
        CipherSuite.BulkCipher bulkCipher = suiteSpec.cipher;
        CipherSpec writeCipher;
        if (client) {
            writeCipher = bulkCipher.newCipher(version, clientWriteKey, clientWriteIv, true);
            clientWriteKey = clientWriteIv = null;
        }
        else {
            writeCipher = bulkCipher.newCipher(version, serverWriteKey, serverWriteIv, true);
            serverWriteKey = serverWriteIv = null;
        }
        return writeCipher;
    }

    /**
     * Uses the peer's MAC secret for checking incoming records and then clears it, so
     * deriveKeyBlock must run again before another call.
     */
    MacState createReadMacCipher() throws NoSuchAlgorithmException {
        CipherSuite.MacAlg macAlg = suiteSpec.macAlg;
        MacState readMac;
        if (client) {
            readMac = macAlg.newMac(version, serverMacSecret);
            serverMacSecret = null;
        }
        else {
            readMac = macAlg.newMac(version, clientMacSecret);
            clientMacSecret = null;
        }
        return readMac;
    }

    /**
     * Uses this side's MAC secret for outgoing records and clears it after one use.
     */
    MacState createWriteMacCipher() throws NoSuchAlgorithmException {
        CipherSuite.MacAlg macAlg = suiteSpec.macAlg;
        MacState writeMac;
        if (client) {
            writeMac = macAlg.newMac(version, clientMacSecret);
            clientMacSecret = null;
        }
        else {
            writeMac = macAlg.newMac(version, serverMacSecret);
            serverMacSecret = null;
        }
        return writeMac;
    }

    /**
     * Without waitForPeerFinished, having sent Finished is enough; otherwise both sent and
     * received message types must be FINISHED.
     */
    boolean isHandshakeComplete() {
        if (!waitForPeerFinished) {
            return lastSent == HandshakeMessage.FINISHED;
        }
        else {
            return lastSent == HandshakeMessage.FINISHED && lastReceived == HandshakeMessage.FINISHED;
        }
    }

    SslSession getSession() {
        return session;
    }

    void processInput(InputRecord record) throws IOException {

        // Reset on each call so a leftover partial message from an earlier record is reported only
        // while it is still incomplete.
        incomplete = false;
        for (hsIn.addRecord(record); hsIn.available() > 0;) {

            // A handshake header is 1 type byte plus a 3-byte length, so marking 4 bytes lets the
            // stream rewind to the header when the body has not fully arrived.
            hsIn.mark(4);
            byte type = (byte) hsIn.readUint8();
            int len = hsIn.readUint24();
            // Example: 10 bytes available with a header announcing 20 leaves 6 body bytes, which
            // is less than 20, so the header is unread and the loop waits for the next record.
            if (hsIn.available() < len) {
                hsIn.reset();
                incomplete = true;
                break;
            }
            if (type != HandshakeMessage.HELLO_REQUEST) {
                // Marks the body so the handler can rewind within it; digestNow then runs only
                // after the message has been processed.
                hsIn.mark(len);
                processHandshakeMessage(type, len);
                hsIn.digestNow();
            }
            else {
                // A HelloRequest is handled from its header and its 4+len bytes are then skipped
                // with ignore, instead of being passed to digestNow like every other message type.
                hsIn.reset();
                processHandshakeMessage(type, len);
                hsIn.ignore(4 + len);
            }
        }
        return;
    }

    boolean hasStarted() {
        return lastSent >= 0;
    }

    void startHandshake() throws IOException {

        // Runs once: the constructor leaves lastSent at -1 and the first message's type replaces
        // it.
        if (lastSent < 0) {
            HandshakeMessage startMsg = createFirstMessage();
            if (debugLogger != null) {
                if (Debug.isOn(decodeString(""))) {
                    startMsg.print(System.out);
                }
            }
            startMsg.serialize(hsOut);
            hsOut.flush();
            lastSent = startMsg.messageType();
        }
    }

    abstract HandshakeMessage createFirstMessage() throws SSLException;

    abstract void processHandshakeMessage(byte type, int len) throws IOException;

    abstract void processWarningAlert(byte description)
        throws SSLProtocolException, IOException;

    void sendChangeCipherSpec(HandshakeMessage.FinishedMessage fin) throws IOException {

        // Flushes queued handshake messages first so they leave under the current write state,
        // before ChangeCipherSpec switches it.
        hsOut.flush();
        // Holding the channel lock keeps other records from slipping in between ChangeCipherSpec,
        // the write-state switch and Finished.
        synchronized (channel.getLock()) {
            // Record content type 20 is change_cipher_spec; its body is the single byte 1.
            OutputRecord changeCipher = new OutputRecord((byte) 20);
            changeCipher.setVersion(version);
            changeCipher.write(1);
            channel.writeRecord(changeCipher);
            // The write state changes only after ChangeCipherSpec has been written, so that record
            // goes out under the old keys and Finished under the new ones.
            channel.updateWriteState();
            if (debugLogger != null) {
                if (Debug.isOn(decodeString(""))) {
                    fin.print(System.out);
                }
            }
            fin.serialize(hsOut);
            hsOut.flush();
        }
        return;
    }

    void deriveMasterSecret(byte[] preMaster) {

        // The master secret is stored in the session before the key block is derived from it;
        // finished reads it back from the session.
        byte[] masterSecret = computeMasterSecret(preMaster);
        session.setMasterSecret(masterSecret);
        deriveKeyBlock(masterSecret);
    }

    private byte[] computeMasterSecret(byte[] preMaster) {

        // The master secret is always 48 bytes: three 16-byte MD5 outputs in the SSL 3.0 branch,
        // or PRF output of that length otherwise.
        byte[] masterSecret = new byte[48];
        if (debugLogger != null) {
            if (Debug.isOn(decodeString(""))) {
                try {
                    HexDumpEncoder hex = new HexDumpEncoder();
                    System.out.println(decodeString(""));
                    System.out.println(decodeString(""));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    hex.encodeBuffer(preMaster, bos);
                    System.out.println(bos.toString(decodeString("")));
                }
                catch (IOException e) {
                }
            }
        }
        // Versions below TLS 1.0 use the SSL 3.0 hash construction unless the suite's name equals
        // either of two names; every other case uses the TLS PRF.
        if (version.version < ProtocolVersion.TLS10.version
            && !suiteSpec.toString().equals(decodeString(""))
            && !suiteSpec.toString().equals(decodeString(""))) {
            int digestIndex = 0;
            while (digestIndex < 3) {
                // Round n uses the letter 'A'+n repeated n+1 times: 'A', 'BB', then 'CCC'.
                byte A_L = (byte) (65 + digestIndex);
                for (int i = 0; i <= digestIndex; i++) {
                    sha1Digest.update(A_L);
                }
                sha1Digest.update(preMaster);
                sha1Digest.update(clientRandom.bytes);
                sha1Digest.update(serverRandom.bytes);
                md5Digest.update(preMaster);
                // digest() resets each MessageDigest, so the shared md5Digest and sha1Digest start
                // empty again in the next round. Round 2 writes bytes 32 to 47.
                md5Digest.update(sha1Digest.digest());
                System.arraycopy(md5Digest.digest(), 0, masterSecret,
                    16 * digestIndex, 16);
                digestIndex++;
            }
        }
        else {
            computePrf(preMaster, PrfFunctions.MASTER_SECRET_LABEL, masterSecret);
        }
        return masterSecret;
    }

    /**
     * PRF seeded with client random then server random, the order the master secret needs.
     */
    private void computePrf(byte[] secret, byte[] labelBytes,
                                 byte[] output) {
        PrfFunctions.compute(md5Digest, sha1Digest, secret,
            labelBytes, clientRandom.bytes,
            serverRandom.bytes, output);
    }

    /**
     * Same PRF with the randoms swapped to server then client, the order key expansion uses.
     */
    private void computePrfReversed(byte[] secret, byte[] labelBytes,
                                        byte[] output) {
        PrfFunctions.compute(md5Digest, sha1Digest, secret,
            labelBytes, serverRandom.bytes,
            clientRandom.bytes, output);
    }

    void deriveKeyBlock(byte[] masterKey) {

        int hashSize = suiteSpec.macAlg.size;
        boolean exportable = suiteSpec.exportable;
        CipherSuite.BulkCipher bulkCipher = suiteSpec.cipher;
        int keySize = bulkCipher.keySize;
        int ivSize = bulkCipher.ivSize;
        int expandedKeySize = bulkCipher.expandedKeySize;
        int mdDigestSize = hashSize;
        // Per-side share of the key block: MAC secret, key and, only for non-exportable suites,
        // IV. Example: a 20-byte MAC, 16-byte key and 16-byte IV give 52, so the block is 104
        // bytes.
        mdDigestSize += keySize + (exportable ? 0 : ivSize);

        byte[] keyBlock = new byte[2 * mdDigestSize];
        if (version.version < ProtocolVersion.TLS10.version
            && !suiteSpec.toString().equals(decodeString(""))
            && !suiteSpec.toString().equals(decodeString(""))) {
            int i = 0;
            int remaining = keyBlock.length;
            // Fills the block in 16-byte MD5 steps with labels 'A', 'BB', and so on; for 104 bytes
            // this takes 7 rounds, the last copying only 8 bytes because of Math.min.
            while (remaining > 0) {
                byte A_L = (byte) (65 + i);
                for (int j = 0; j <= i; j++) {
                    sha1Digest.update(A_L);
                }
                // Key expansion hashes the server random before the client random, the reverse of
                // the master secret order.
                sha1Digest.update(masterKey);
                sha1Digest.update(serverRandom.bytes);
                sha1Digest.update(clientRandom.bytes);
                md5Digest.update(masterKey);
                md5Digest.update(sha1Digest.digest());
                System.arraycopy(md5Digest.digest(), 0, keyBlock,
                    16 * i, Math.min(remaining, 16));
                i++;
                remaining -= 16;
            }
        }
        else {
            computePrfReversed(masterKey, PrfFunctions.KEY_EXPANSION_LABEL, keyBlock);
        }

        // The block is sliced in order: client MAC, server MAC, client key, server key, then
        // client and server IV. For the 104-byte example the offsets are 0, 20, 40, 56, 72 and 88.
        int offset = 0;
        clientMacSecret = new byte[hashSize];
        serverMacSecret = new byte[hashSize];
        System.arraycopy(keyBlock, offset, clientMacSecret, 0, hashSize);
        offset += hashSize;
        System.arraycopy(keyBlock, offset, serverMacSecret, 0, hashSize);
        offset += hashSize;
        clientWriteKey = new byte[keySize];
        serverWriteKey = new byte[keySize];
        System.arraycopy(keyBlock, offset, clientWriteKey, 0, keySize);
        offset += keySize;
        System.arraycopy(keyBlock, offset, serverWriteKey, 0, keySize);
        offset += keySize;
        // Exportable suites get IV buffers here that are filled only in the export branch below,
        // since their IVs are not part of the key block.
        if (ivSize != 0) {
            clientWriteIv = new byte[ivSize];
            serverWriteIv = new byte[ivSize];
            if (!exportable) {
                System.arraycopy(keyBlock, offset, clientWriteIv, 0, ivSize);
                offset += ivSize;
                System.arraycopy(keyBlock, offset, serverWriteIv, 0, ivSize);
            }
        }
        else {
            clientWriteIv = serverWriteIv = null;
        }
        // Exportable keys from the block are short and are stretched to expandedKeySize, using the
        // same SSL 3.0 versus PRF choice as above.
        if (exportable) {
            if (version.version < ProtocolVersion.TLS10.version
                && !suiteSpec.toString()
                .equals(decodeString(""))
                && !suiteSpec.toString()
                .equals(decodeString(""))) {
                // SSL 3.0 export: final key = MD5(key + own-side random first); only the first
                // expandedKeySize bytes of the 16-byte digest are kept, so that size cannot exceed
                // 16.
                md5Digest.update(clientWriteKey);
                md5Digest.update(clientRandom.bytes);
                md5Digest.update(serverRandom.bytes);
                clientWriteKey = new byte[expandedKeySize];
                System.arraycopy(md5Digest.digest(), 0, clientWriteKey, 0,
                    expandedKeySize);
                md5Digest.update(serverWriteKey);
                md5Digest.update(serverRandom.bytes);
                md5Digest.update(clientRandom.bytes);
                serverWriteKey = new byte[expandedKeySize];
                System.arraycopy(md5Digest.digest(), 0, serverWriteKey, 0,
                    expandedKeySize);
                if (ivSize != 0) {
                    // Export IVs come from MD5 over the two randoms alone, client first for the
                    // client IV and server first for the server IV.
                    md5Digest.update(clientRandom.bytes);
                    md5Digest.update(serverRandom.bytes);
                    System.arraycopy(md5Digest.digest(), 0, clientWriteIv, 0,
                        ivSize);
                    md5Digest.update(serverRandom.bytes);
                    md5Digest.update(clientRandom.bytes);
                    System.arraycopy(md5Digest.digest(), 0, serverWriteIv, 0,
                        ivSize);
                }
            }
            else {
                byte[] clientExpandedKey = new byte[expandedKeySize];
                computePrf(clientWriteKey, PrfFunctions.CLIENT_WRITE_KEY_LABEL, clientExpandedKey);
                clientWriteKey = clientExpandedKey;
                byte[] serverExpandedKey = new byte[expandedKeySize];
                computePrf(serverWriteKey, PrfFunctions.SERVER_WRITE_KEY_LABEL, serverExpandedKey);
                serverWriteKey = serverExpandedKey;
                if (ivSize != 0) {
                    byte[] ivs = new byte[2 * ivSize];
                    // The IV block is computed with a null secret and split in half: the first
                    // ivSize bytes go to the client IV and the rest to the server IV.
                    computePrf(null, PrfFunctions.IV_BLOCK_LABEL, ivs);
                    System.arraycopy(ivs, 0, clientWriteIv, 0, ivSize);
                    System.arraycopy(ivs, ivSize, serverWriteIv, 0, ivSize);
                }
            }
        }
        // When debugging is on, the randoms, master secret and every derived secret are hex-dumped
        // to standard output; a dump failure is swallowed, so key derivation itself never fails
        // here.
        if (debugLogger != null) {
            if (Debug.isOn(decodeString(""))) {
                try {
                    HexDumpEncoder hex = new HexDumpEncoder();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    System.out.println(decodeString(""));
                    System.out.println(decodeString(""));
                    hex.encodeBuffer(clientRandom.bytes, bos);
                    System.out.println(bos.toString(decodeString("")));
                    bos.reset();
                    System.out.println(decodeString(""));
                    hex.encodeBuffer(serverRandom.bytes, bos);
                    System.out.println(bos.toString(decodeString("")));
                    bos.reset();
                    System.out.println(decodeString(""));
                    hex.encodeBuffer(masterKey, bos);
                    System.out.println(bos.toString(decodeString("")));
                    bos.reset();
                    System.out.println(decodeString(""));
                    hex.encodeBuffer(clientMacSecret, bos);
                    System.out.println(bos.toString(decodeString("")));
                    bos.reset();
                    System.out.println(decodeString(""));
                    hex.encodeBuffer(serverMacSecret, bos);
                    System.out.println(bos.toString(decodeString("")));
                    bos.reset();
                    System.out.println(decodeString(""));
                    hex.encodeBuffer(clientWriteKey, bos);
                    System.out.println(bos.toString(decodeString("")));
                    bos.reset();
                    System.out.println(decodeString(""));
                    hex.encodeBuffer(serverWriteKey, bos);
                    System.out.println(bos.toString(decodeString("")));
                    bos.reset();
                    // A null client IV marks a cipher without IVs, so a different line is printed
                    // in place of the two IV dumps.
                    if (clientWriteIv != null) {
                        System.out.println(decodeString(""));
                        hex.encodeBuffer(clientWriteIv, bos);
                        System.out
                            .println(bos.toString(decodeString("")));
                        bos.reset();
                        System.out.println(decodeString(""));
                        hex.encodeBuffer(serverWriteIv, bos);
                        System.out
                            .println(bos.toString(decodeString("")));
                        bos.reset();
                    }
                    else {
                        System.out.println(decodeString(""));
                    }
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Wraps any cause in an SSLException so callers can rethrow under the SSL exception type.
     */
    static void throwSSLException(String msg, Throwable cause)
        throws SSLException {
        SSLException e = new SSLException(msg);
        e.initCause(cause);
        throw e;
    }

    /**
     * Returns, without removing it, the first task in insertion order whose state is 0 (not yet
     * run), or null when none is waiting.
     */
    Runnable takeReadyTask() {
        Runnable batchTask = null;
        if (!pendingTasks.isEmpty()) {
            Iterator taskIter = pendingTasks.values().iterator();
            while (taskIter.hasNext()) {
                PendingTask task = (PendingTask) taskIter.next();
                if (task.getState() == 0) {
                    batchTask = (Runnable) task;
                    break;
                }
            }
        }
        return batchTask;
    }

    abstract ProtoSSLEngineResult.Status produceOutput()
        throws IOException;

    abstract ProtoSSLEngineResult.Status handshakeStatus()
        throws IOException;

    boolean isIncomplete() {
        return incomplete;
    }

    /**
     * The status after a step: a task to run, the handshake finished, records
     * to send (written while processing input, or still to be written), or
     * input to wait for.
     */
    ProtoSSLEngineResult.Status status(boolean toWrite) throws IOException {
        // A key block task still in state 0 takes priority over everything else; a failed one
        // makes checkTask throw instead.
        if (!checkTask(KeyBlockTask.prefix)) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }
        if (isHandshakeComplete()) {
            return ProtoSSLEngineResult.Status.HS_FINISHED;
        }
        // Output written while processing input, or a caller's request to write, both mean wrap
        // next; the flag is cleared so it is reported once.
        if (outputQueued || toWrite) {
            outputQueued = false;
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    // Checks the peer's certificates with the trust manager, keeps them in
    // the session and returns the peer's key.
    PublicKey checkPeer(X509Certificate[] chain, String authType) throws SSLException {
        try {
            if (client) {
                config.trustManager.checkServerTrusted(chain, authType);
            } else {
                config.trustManager.checkClientTrusted(chain, authType);
            }
        }
        catch (Exception e) {
            // certificate_unknown
            channel.fatal((byte) 46, e);
        }
        session.setPeerCertificates(chain);
        // The first chain entry is taken as the peer's own certificate, so an empty chain fails
        // with an index error.
        return chain[0].getPublicKey();
    }

    /**
     * Checks the peer's Finished message; when this side has not sent its
     * own yet, sends ChangeCipherSpec and Finished after it.
     */
    void finished(int peer, int self) throws IOException {
        // Reads the peer's Finished from hsIn; peer and self select which side's Finished value is
        // computed and checked.
        HandshakeMessage.FinishedMessage fin = new HandshakeMessage.FinishedMessage(version, hsIn);
        print(fin);
        byte[] masterSecret = session.getMasterSecret();
        // 40 is the handshake_failure alert, sent when the verify data does not match the current
        // handshake hash and master secret.
        if (!fin.verify(version, handshakeHash, peer, masterSecret)) {
            channel.fatal((byte) 40, "Invalid Finished message");
        }
        if (lastSent != HandshakeMessage.FINISHED) {
            // The peer's Finished is added to the hash before this side's Finished is built,
            // because that value must cover it.
            hsIn.digestNow();
            sendChangeCipherSpec(new HandshakeMessage.FinishedMessage(version, handshakeHash,
                self, masterSecret));
            lastSent = HandshakeMessage.FINISHED;
        }
    }

    // Prints a message when debugging.
    void print(HandshakeMessage msg) throws IOException {
        if (debugLogger != null) {
            msg.print(System.out);
        }
    }

    // Prints a message when debugging and writes it.
    void send(HandshakeMessage msg) throws IOException {
        print(msg);
        msg.serialize(hsOut);
        outputQueued = true;
    }

    /**
     * True when no task of this type exists or it has finished (state 1); false while it waits
     * (state 0); state 2 rethrows its stored IOException or a new one naming the type; any other
     * state counts as done.
     */
    boolean checkTask(String taskType) throws IOException {

        PendingTask pt = (PendingTask) pendingTasks.get(taskType);
        if (pt != null) {

            switch (pt.getState()) {
                case 0:
                    return false;
                case 1:
                    return true;
                case 2:
                    IOException ex = pt.getException();
                    if (ex == null) {
                        ex = new IOException(taskType
                            + decodeString(""));
                    }
                    throw ex;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Maps the listed alert codes to text and returns an empty string for codes not in the switch.
     */
    String describeAlert(int alertType) {
        String alert = "";
        switch (alertType) {
            case -1:
                alert = decodeString("");
                break;
            case 2:
                alert = decodeString("");
                break;
            case 3:
                alert = decodeString("");
                break;
            case 11:
                alert = decodeString("");
                break;
            case 12:
                alert = decodeString("");
                break;
            case 14:
                alert = decodeString("");
                break;
            case 15:
                alert = decodeString("");
                break;
            case 16:
                alert = decodeString("");
                break;
            case 18:
                alert = decodeString("");
                break;
            case 19:
                alert = decodeString("");
                break;
            case 20:
                alert = decodeString("");
                break;
        }
        return alert;
    }

    /**
     * Task that derives the key block from the given master secret when run.
     */
    class KeyBlockTask extends PendingTask implements Runnable {

        private byte[] data;
        /**
         * Key under which the task is stored in pendingTasks; status looks it up through
         * checkTask.
         */
        static final String prefix = "";

        KeyBlockTask(byte[] byteData) {
            data = byteData;
        }

        /**
         * Runs the derivation only from state 0 and then marks it 1, so a repeated run does
         * nothing; an exception from deriveKeyBlock leaves state at 0.
         */
        public void run() {
            if (state == 0) {
                deriveKeyBlock(data);
                state = 1;

                if (Debug.isOn(decodeString(""))) {
                    Debug.log(Debug.logger, decodeString(""));
                }
            }
        }

        // Decodes an obfuscated string constant.
        private static String decodeString(String encoded) {
            // Works on a copy from toCharArray; each character is XORed with one of five fixed
            // values chosen by its position modulo 5, and the advance flag alternates a bounds
            // check with one character step.
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            if (length == 0) return encoded;
            int index = 0;
            boolean advance = length > 1;
            for (;;) {
                if (advance) {
                    if (index >= length) {
                        return new String(chars);
                    }
                    advance = false;
                } else {
                    final char[] target = chars;
                    final int position = index;
                    final char original = target[position];
                    int key;
                    switch (index % 5) {
                        case 0: {
                            key = 6;
                            break;
                        }
                        case 1: {
                            key = 59;
                            break;
                        }
                        case 2: {
                            key = 13;
                            break;
                        }
                        case 3: {
                            key = 91;
                            break;
                        }
                        default: {
                            key = 52;
                            break;
                        }
                    }
                    target[position] = (char)(original ^ key);
                    ++index;
                    if (length == 0) {
                        continue;
                    }
                    advance = true;
                }
            }
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String encoded) {
        // Same loop as the nested class's version but with its own five XOR values; an empty input
        // is returned as is.
        final char[] chars = encoded.toCharArray();
        final int length = chars.length;
        if (length == 0) return encoded;
        int index = 0;
        boolean advance = length > 1;
        for (;;) {
            if (advance) {
                if (index >= length) {
                    return new String(chars);
                }
                advance = false;
            } else {
                final char[] target = chars;
                final int position = index;
                final char original = target[position];
                int key;
                switch (index % 5) {
                    case 0: {
                        key = 36;
                        break;
                    }
                    case 1: {
                        key = 18;
                        break;
                    }
                    case 2: {
                        key = 35;
                        break;
                    }
                    case 3: {
                        key = 29;
                        break;
                    }
                    default: {
                        key = 88;
                        break;
                    }
                }
                target[position] = (char)(original ^ key);
                ++index;
                if (length == 0) {
                    continue;
                }
                advance = true;
            }
        }
    }

}
