package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferArrayInputStream;
import com.ibm.compat.ByteBufferInputStream;
import com.ibm.jsse2.ProtoSSLEngineResult.Status;

final class ProtoSSLEngineImpl extends ProtoSSLEngine implements EngineHost {

    /** Engine created; no handshake has completed yet. */
    private static final int STATE_INITIAL = 1;

    /** A handshake has completed. */
    private static final int STATE_NEGOTIATED = 2;

    /** A further handshake is in progress. */
    private static final int STATE_RENEGOTIATING = 3;

    /** Application data is being exchanged. */
    private static final int STATE_APPLICATION = 4;

    private static final int STATE_FINISHING = 5;

    /** One side has been closed after the initial state. */
    private static final int STATE_OUTBOUND_CLOSED = 6;

    /** One side has been closed while still in the initial state. */
    private static final int STATE_INBOUND_CLOSED = 7;

    /** Fully shut down. */
    private static final int STATE_CLOSED = 8;

    /** The largest amount of application data taken per wrap. */
    private static final int MAX_APP_DATA_SIZE = 16 * 1024;

    /** The size of a buffer for records on the wire. */
    private static final int MAX_PACKET_SIZE = MAX_APP_DATA_SIZE + 2 * 1024;


    /* ------------------------ Config information --------------------------*/

    /** Peer host name. */
    private String peerHost;

    /** Peer port number. */
    private int peerPort;

    // Client authentication
    static final byte CLIENT_AUTH_NONE = 0;
    static final byte CLIENT_AUTH_WANT = 1;
    static final byte CLIENT_AUTH_NEED = 2;

    /* --------------------------- Engine State -----------------------------*/

    /** State of the engine */
    private int state;

    /* Set once an alert has been sent. */
    private boolean alertSent;

    /* Has the change cipher spec been seen? */
    private boolean changeCipherSeen;

    /* Set when the inbound side has been closed. */
    private boolean inboundDone;

    /* Set when the outbound side has been closed. */
    private boolean outboundDone;

    /* The first fatal exception, if any. */
    private SSLException handshakeException;

    /* Client authentication mode used by a server handshaker. */
    private byte clientAuthMode;

    /* The set of cipher suites to negotiate. */
    private CipherSuiteList cipherSuites;

    /* Are we allowed to create new session objects? */
    private boolean enableSessionCreation = true;


    /* ------------------------- Framing Engine -----------------------------*/
    private boolean serverMode;

    // Synchronization lock
    private Object lock;

    // read & write MAC state
    private MacState readMacState;
    private MacState writeMacState;

    // read & write cipher state
    private CipherSpec readCipherSpec;
    private CipherSpec writeCipherSpec;

    private EngineConfig config;

    /** Set when the handshake is done but one more wrap or unwrap is
        needed before it is reported as finished. */
    private boolean handshakeFinishing;

    // The session that this engine represents.
    private SslSession session;

    // The handshaker that is driving negotiation of the current session.
    private HandshakeEngine handshaker;

    // Buffer of outgoing records.
    private RecordBuffer recordBuffer;

    private InputPipe inputPipe;

    private OutputPipe outputPipe;

    // The list of enabled protocol versions
    private ProtocolList protocols;


    /**
     * The protocol version used for outgoing records.
     */
    private ProtocolVersion protocolVersion;

    ProtoSSLEngineImpl(EngineConfig config) {
        protocolVersion = ProtocolVersion.DEFAULT;
        init(config);
    }

    ProtoSSLEngineImpl(EngineConfig config, String host, int port) {
        protocolVersion = ProtocolVersion.DEFAULT;
        peerHost = host;
        peerPort = port;
        init(config);
    }


    public synchronized void setUseClientMode(
            boolean mode) {

        switch (state) {
        default:
            if (Debug.isLoggable(decodeString(""))) {
                Debug.log(Debug.logger, decodeString("") + state);
            }
            throw new IllegalArgumentException (decodeString(""));

        case STATE_INITIAL:
            if (handshaker.hasStarted()) {
                throw new IllegalArgumentException (decodeString(""));
            }
            if (serverMode == mode) {

                // engine needs handshaker suited to new mode.
                serverMode = !mode;
                createHandshaker();
            }

            // else same mode, no need to recreate
        }
    }

    public boolean isHandshaking() {
        if (state == STATE_INITIAL || state == STATE_RENEGOTIATING) {
            return true;
        } else {
            return false;
        }
    }


    /* ------------------------------------------------------------------------

       Initialization

       ------------------------------------------------------------------------
    */

    /** Initialize the per-connection context. */
    private void init(EngineConfig config) {
        this.config = config;

        cipherSuites = CipherSuiteList.getDefault();
        protocols = new ProtocolList(config.protocolNames);
        session = SslSession.nullSession;
        state = STATE_INITIAL;

        readCipherSpec = CipherSpec.NULL;
        writeCipherSpec = CipherSpec.NULL;
        readMacState = MacState.NULL;
        writeMacState = MacState.NULL;

        lock = new Object();

        recordBuffer = new RecordBuffer(getPacketBufferSize());
        inputPipe = new InputPipe(this);
        outputPipe = new OutputPipe(this);
        createHandshaker();
    }


    /* ------------------------------------------------------------------------

       State management

       ------------------------------------------------------------------------
    */

    private synchronized int getState() {
        return state;
    }

    /** Throws an IOException if the engine is open for data or closed. */
    public void checkNotClosed() throws IOException {
        if (isOpenForData() || (getState() == STATE_CLOSED)) {
            throw new IOException(decodeString(""));
        }
    }

    public void processRecord(InputRecord record) throws IOException {

    }

    public Object getLock() {
        return lock;
    }

    private synchronized void setState(int newstate) {
        state = newstate;
    }


    public void writeRecord(OutputRecord r)
        throws IOException {

        synchronized (lock) {
            if (! r.isEmpty()) {
                r.setMacState(writeMacState);
                r.setCipherSpec(writeCipherSpec);
                r.writeTo(recordBuffer);
                recordBuffer.flush();
            }
        }
    }


    /** Check to see if this session is open for material
        to be processed.

        @return false in the initial, negotiated, renegotiating and application states,
                else true unless a fatal exception was recorded, which is
                then thrown.
    */
    public boolean isOpenForData()
        throws IOException {

        switch (getState()) {
        case STATE_INITIAL:
        case STATE_NEGOTIATED:
        case STATE_RENEGOTIATING:
        case STATE_APPLICATION:
            return false;

        default:
            // No handshake failure? No problem.
            if (handshakeException == null) {
                return true;
            } else {
                // Establish the handshake exception as the cause and
                // throw an SSLException
                IOException e = new SSLException(decodeString("") + handshakeException);
                e.initCause(handshakeException);
                throw e;
            }
        }
    }


    /* ------------------------------------------------------------------------

       SSL protocol engine.

       ------------------------------------------------------------------------
    */


    private ProtoSSLEngineResult unwrapRecord(InputRecord record,
            ByteBuffer[] srcs, ByteBuffer[] dsts)
    throws IOException {
        ProtoSSLEngineResult.Status s = null;

        int produced = 0;
        int consumed = 0;

        InputStream is = null;
        int srcpos[] = null;

        // Total size of all dst buffers
        int dstlen = 0;

        Throwable rootCause = null;
        for (int i=0; i<dsts.length; i++){
            dstlen += dsts[i].remaining();
        }

        if(srcs.length == 1)
        {
          is = new ByteBufferInputStream(srcs[0]);
          srcpos = new int[] {srcs[0].position()};
        }
        else{
          is = new ByteBufferArrayInputStream(srcs);
          srcpos = new int[srcs.length];
          for(int i=0; i<srcs.length; i++){
            srcpos[i] = srcs[i].position();
          }
        }
        if (getState() != STATE_CLOSED) {

            try {
              record.setDecrypted(false);
              record.load(is, recordBuffer);
            }  catch (SSLHandshakeException ssle) {
                if (!recordBuffer.isEmpty()) {
                  this.closeIn(false);
                  throw ssle;
                }
                // unexpected_message
                fatal( (byte) 10, ssle );
              } catch (SSLException sslex) {
                // A BufferUnderflowException as cause is reported as
                // BUFFER_UNDERFLOW instead of a fatal alert.
                if ((rootCause = sslex.getCause()) != null) {
                  if (rootCause instanceof BufferUnderflowException) {
                    // Restore the src buffers' positions from before load.
                    for (int i=0; i<srcs.length; i++){
                      srcs[i].position(srcpos[i]);
                    }
                    return new ProtoSSLEngineResult(
                        Status.BUFFER_UNDERFLOW, 0, 0);
                  }
                }
                // unexpected_message
                fatal( (byte) 10, sslex );
              } catch (EOFException eofex) {

                // EOF during the initial state is reported as a
                // handshake exception, else as a protocol exception.

                SSLException ss;
                if (getState() > STATE_INITIAL) {
                  ss = new SSLProtocolException(
                      decodeString(""));
                }
                else {

                  ss = new SSLHandshakeException(
                      decodeString(""));
                }
                throw ss;
              }
            if (record.wouldOverflow(dstlen, readMacState)){
              for (int i=0; i<srcs.length; i++){
                srcs[i].position(srcpos[i]);
              }
              IOException ex = new IOException();
              ex.initCause(new BufferOverflowException());
              throw ex;
            }
            try {
              record.decrypt(readCipherSpec);
            } catch (BadPaddingException bpe) {
                // bad_record_mac
                fatal((byte) 20, decodeString(""), bpe);
            }
            if (! record.verifyMac(readMacState)) {
                // handshake record: handshake_failure, else bad_record_mac
                if (record.getType() == 22) {
                    fatal((byte) 40, decodeString(""));
                } else {
                    fatal((byte) 20, decodeString(""));
                }
            }
          synchronized (this) {
            switch (record.getType()) {

            // change_cipher_spec
            case 20:
              if (state != STATE_INITIAL
                  && state != STATE_RENEGOTIATING
                  || record.available() != 1
                  || record.read() != 1) {
                fatal((byte) 10, decodeString("")
                      + state );
              }
              updateReadState();
              changeCipherSeen = true;
              s = Status.HS_NEED_UNWRAP;
              break;

            // alert
            case 21:
                if (Debug.isLoggable(decodeString(""))) {
                    Debug.log(Debug.logger, decodeString(""));
                }
                     s = processAlert(record);
                break;

            // handshake
            case 22:
              if (state == STATE_APPLICATION || state == STATE_NEGOTIATED) {
                state = STATE_RENEGOTIATING;
                // reset the handshaker
                this.createHandshaker();
              }
              changeCipherSeen = false;
              try {
                handshaker.processInput(record);
              }
                catch (IOException ioe) {
                  throw ioe;
                }
              s = handshaker.handshakeStatus();

              //
              // If done & there is still more stuff to send, we need
              // to wrap it.
              //
              if (s == Status.HS_FINISHED) {
                if (! recordBuffer.isEmpty()) {
                  handshakeFinishing = true;
                  s = Status.HS_NEED_WRAP;
                }
              }

              //
              // If finished, make this the active session.
              //
                if (s == Status.HS_FINISHED) {
                  session = handshaker.getSession();
                  handshaker = null;
                  state = STATE_NEGOTIATED;
                }

                break;

            // application_data
            case 23:

                if (state == STATE_NEGOTIATED) {
                    state = STATE_APPLICATION;
                }
                else if (state == STATE_APPLICATION || state == STATE_RENEGOTIATING
                           || state == STATE_OUTBOUND_CLOSED
                           || state == STATE_INBOUND_CLOSED ) {
                    // Do nothing.
                    ;
                }
                else {
                    throw new SSLProtocolException(decodeString("") + state);
                }

                if (changeCipherSeen) {
                    throw new SSLProtocolException(decodeString(""));
                }
                record.setDecrypted(true);

                int avail = record.available();

                if (dsts.length == 1) {
                  if (dsts[0].remaining() < avail) {
                    srcs[0].position(srcpos[0]);
                    IOException ex = new IOException();
                    ex.initCause(new BufferOverflowException());
                    throw ex;
                  }

                  // old dst buffer position
                  int op = dsts[0].position();

                  if (!dsts[0].isDirect()) {
                    record.read(dsts[0].array(), op + dsts[0].arrayOffset(), avail);
                  }
                  else {
                    byte[] b = new byte[record.available()];
                    record.read(b, 0, b.length);
                    dsts[0].put(b, 0, b.length);
                  }
                  dsts[0].limit(op + avail);
                  dsts[0].position(op);
                  s = Status.OK;
                  produced = avail;
                }
                else {
                  // Total size of all dsts
                  int remaining = 0;
                  // This flag will be set to true whenever we encounter
                  // a direct buffer in the dsts array
                  boolean directbuffer = false;
                  int[] dstpositions = null;
                  int tmpOffset = 0;
                  for (int i=0; i<dsts.length; i++){
                    remaining += dsts[i].remaining();
                  }
                  if (remaining < avail) {
                    // The dsts array is not big enough.

                    // Ensure that the src buffers' positions stay untouched.
                    for (int i=0; i<srcs.length; i++){
                      srcs[i].position(srcpos[i]);
                    }

                    // Throw an IOException as a "carrier" for the BufferOverflowException.
                    IOException ex = new IOException();
                    ex.initCause(new BufferOverflowException());
                    throw ex;
                  }

                  for (int i=0; i<dsts.length; i++){
                    directbuffer = dsts[i].isDirect();
                    if(directbuffer){
                      break;
                    }
                  }
                  // Positions of the dst buffers before reading
                  dstpositions = new int[dsts.length];
                  for (int i=0; i<dsts.length; i++) {
                    dstpositions[i] = dsts[i].position();
                  }

                  // This contains the total number of bytes which have to
                  // be read from the record.
                  int numBytesToTransfer = avail;
                  // Without direct buffers the record is read straight
                  // into the backing arrays of the dst buffers.
                  if (! directbuffer){
                    // Fill up all incoming buffers
                    for (int i=0; i<dsts.length; i++) {
                      dstpositions[i] = dsts[i].position();
                      int d = dsts[i].remaining();
                      if(d > numBytesToTransfer){
                        d = numBytesToTransfer;
                      }
                      if(numBytesToTransfer > 0){
                        record.read(dsts[i].array(), dstpositions[i] + dsts[i].arrayOffset(), d);
                        // Set the buffer's limit accordingly
                        dsts[i].limit(dstpositions[i] + d);
                        dsts[i].position(dstpositions[i]);
                        numBytesToTransfer -= d;
                      }
                      else {
                        // Should no additional bytes have to be transferred
                        // set the limit to the position.
                        dsts[i].limit(dsts[i].position());
                      }
                    }
                  }
                  else {
                    // The target might contain direct buffers, so the
                    // record is read into an intermediate byte[] first
                    // and copied from there into the dsts array.
                    byte[] ba = new byte[record.available()];
                    record.read(ba, 0, ba.length);
                    tmpOffset = 0;
                    for (int i=0; i<dsts.length; i++) {
                      int d = dsts[i].remaining();
                      dstpositions[i] = dsts[i].position();
                      if (ba.length - tmpOffset < d){
                        d = ba.length - tmpOffset;
                      }
                      dsts[i].put(ba, tmpOffset, d);
                      tmpOffset += d;
                      // Now set the limit accordingly
                      dsts[i].limit(dsts[i].position());
                      // Afterwards reset the position
                      dsts[i].position(dstpositions[i]);
                    }
                  }
                  s = Status.OK;
                  produced = avail;
                }

                break;
            }
          }
        }

        for (int i=0; i<srcs.length; i++){
          consumed += (srcs[i].position() - srcpos[i]);
        }
        return new ProtoSSLEngineResult(s, consumed, produced);

    }


    public InputPipe getInputPipe() {
        return inputPipe;
    }


    /* ------------------------------------------------------------------------

       Message layer processing.

       ------------------------------------------------------------------------
    */

    /** Creates a ClientHandshaker or ServerHandshaker as appropriate. */
    private void createHandshaker() {

        if (serverMode) {
            handshaker = new ServerHandshaker(this, config, protocols, clientAuthMode);
        } else {
            handshaker = new ClientHandshaker(this, config, protocols);
        }

        handshaker.waitForPeerFinished = true;

        handshaker.cipherSuites = cipherSuites;
        handshaker.setEnableSessionCreation(enableSessionCreation);
        if (state == STATE_RENEGOTIATING) {
          handshaker.hsOut.record.setVersion(protocolVersion);
        }
        handshakeFinishing = false;
    }

    /** Starts the handshake if the current state allows it. */
    private synchronized void startHandshake()
    throws IOException {

        switch (state) {
        case STATE_INITIAL:
            break;

        case STATE_RENEGOTIATING:
            // A second call while renegotiating is a no-op.
            return;

        case STATE_APPLICATION:
            createHandshaker();
            break;

        default:
            throw new SocketException(decodeString(""));
        }

        if (!handshaker.hasStarted()) {

            if (handshaker instanceof ClientHandshaker) {
                handshaker.startHandshake();
            } else if (state != STATE_INITIAL) {
                handshaker.startHandshake();
                handshaker.handshakeHash.reset();
            }
        }
    }


    /** Send a warning alert to the peer. */
    public void sendWarning(byte alertDescription)
    throws IOException {
        // level 1: warning
        sendAlert((byte) 1, alertDescription);
    }



    /** Invalidate the SSLSession, close the engine, and
        notify the peer.

        @param alertDescription the SSL alert ID to send to the peer.
        @param reason the description of this alert.
    */
    public synchronized void fatal(byte alertDescription, String reason)
    throws SSLException {

        fatal(alertDescription, reason, null);
    }


    /** Invalidate the SSLSession, close the engine, and
        notify the peer.

        @param alertDescription the SSL alert ID to send to the peer.
        @param cause the Exception that precipitated the fatal alert.
    */
    public synchronized void fatal(byte alertDescription,
            Throwable cause) throws SSLException {

        fatal(alertDescription, null, cause);
    }


    /** Invalidate the SSLSession, close the engine, and
        notify the peer.

        @param alertDescription the SSL alert ID to send to the peer.
        @param reason the description of this alert.
        @param cause the Exception that precipitated the fatal alert.
    */
    public synchronized void fatal(byte alertDescription, String reason,
        Throwable cause) throws SSLException {

        session.invalidate();

        // already had a fatal error?
        if (handshakeException == null) {
            closeIn(false);
            try {
                // level 2: fatal
                sendAlert((byte) 2, alertDescription);
            }
            catch (IOException ioex ) {
                // Shut down at once only if nothing is left to send.
                if (recordBuffer.isEmpty()) {
                  shutdown();
                }
            }

            if (cause instanceof SSLException) {
                handshakeException = (SSLException)cause;
            }
            else {
                handshakeException = AlertUtil.create(alertDescription,
                                        cause, reason);
            }
        } else {
            shutdown();
        }

        throw handshakeException;
    }


    /** Close both sides and move to the closed state.
    */
    void shutdown() {
        if (Debug.isLoggable(decodeString(""))) {
            Debug.log(Debug.logger, decodeString(""));
        }
        closeIn(false);
        closeOut(false);
        state = STATE_CLOSED;
    }


    /** Send an alert to the peer. */
    private void sendAlert(byte level, byte description)
        throws IOException {

        // If we're already closed, don't bother.
        if (state >= STATE_CLOSED) {
            return;
        }

        // alert record
        OutputRecord r = new OutputRecord((byte) 21);
        r.setVersion(protocolVersion);

        boolean logThis = Debug.isLoggable(decodeString(""));

        if (logThis) {
            Debug.log(Debug.logger, currentThreadName() + decodeString("") + protocolVersion + decodeString(""));
            if (level == 2) {
                Debug.logDetail(Debug.logger, decodeString(""));
            } else if (level == 1) {
                Debug.logDetail(Debug.logger, decodeString(""));
            } else {
                Debug.logDetail(Debug.logger, decodeString("")
                                                + (0xff & level)
                                                + decodeString(""));
            }
            Debug.log(Debug.logger, decodeString("") + AlertUtil.describe(description));
        }

        r.write(level);
        r.write(description);

        // send
        try {
            writeRecord(r);
        }
        catch (IOException e) {
            if (logThis) {
                Debug.log(Debug.logger, decodeString("") + e);
            }
            throw e;
        }

        alertSent = true;
    }


    /*
     * Updates the engine read state params.
     */
    private void updateReadState() throws SSLException {

        if (state != STATE_INITIAL && state != STATE_RENEGOTIATING) {
            throw new SSLProtocolException(decodeString(""));
        }
        try {
            readCipherSpec = handshaker.createReadCipher();
            readMacState = handshaker.createReadMacCipher();
        }
        catch (NoSuchAlgorithmException e) {
            throw (SSLException) new SSLException(
                decodeString("")).initCause(e);
        }
    }


    /*
     * Updates the engine write state params.
     */
    public void updateWriteState() throws SSLException {

        if (state != STATE_INITIAL && state != STATE_RENEGOTIATING) {
            throw new SSLProtocolException (decodeString(""));
        }
        try {
            writeCipherSpec = handshaker.createWriteCipher();
            writeMacState = handshaker.createWriteMacCipher();
        }
        catch (NoSuchAlgorithmException e) {
            throw (SSLException)
              new SSLException(decodeString("")).initCause(e);
        }
    }


    /** Set the protocol version used for outgoing records. */
    public synchronized void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        outputPipe.record.setVersion(protocolVersion);
    }

    /**
     * Returns the current SSLSession.
     */
    public SSLSession getSession() {
        synchronized (this) {
            return session;
        }
    }


    /* ------------------------------------------------------------------------

       Settings.

       ------------------------------------------------------------------------
    */


    /**
     * Require client certificate authentication
     */
    public synchronized void setNeedClientAuth(boolean flag) {
        clientAuthMode = (flag == true) ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
        if ((handshaker != null) && (handshaker instanceof ServerHandshaker)
                && !handshaker.hasStarted()) {
            ((ServerHandshaker)handshaker).setClientAuth(clientAuthMode);
        }
    }

    public synchronized boolean getNeedClientAuth() {
        return (clientAuthMode == CLIENT_AUTH_NEED) ? true : false;
    }

    public synchronized void setWantClientAuth(boolean flag) {
        clientAuthMode = (flag == true) ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
        if ((handshaker != null) && (handshaker instanceof ServerHandshaker)
                && !handshaker.hasStarted()) {
            ((ServerHandshaker)handshaker).setClientAuth(clientAuthMode);
        }
    }

    public synchronized boolean getWantClientAuth() {
        return (clientAuthMode == CLIENT_AUTH_WANT) ? true : false;
    }

    /**
     * @return <code>true</code> if this is the client side of a connection,
     *         <code>false</code> otherwise.
     */
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }


    public String[] getSupportedCipherSuites()
    {
        CipherSuiteList.initialize();
        return CipherSuiteList.getInstance().getNames();
    }


    public synchronized void setEnabledCipherSuites(String[] suites) {
        cipherSuites = new CipherSuiteList(suites);
        if ((handshaker != null) && !handshaker.hasStarted()) {
            handshaker.cipherSuites = cipherSuites;
        }
    }


    public synchronized String[] getEnabledCipherSuites()
    {
        return cipherSuites.getNames();
    }


    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().getNames();
    }


    public synchronized void setEnabledProtocols(String[] protocolNames) {

        protocols = new ProtocolList(protocolNames);
        if ((handshaker != null) && !handshaker.hasStarted()) {
            handshaker.initSession(protocols);
        }
    }

    public synchronized String[] getEnabledProtocols() {

        return protocols.getNames();
    }


    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Start handshaking.
     */
    public void beginHandshake() {

        switch (state) {
            case STATE_NEGOTIATED:
            case STATE_APPLICATION:
                state = STATE_RENEGOTIATING;
                createHandshaker();
                break;

            case STATE_OUTBOUND_CLOSED:
            case STATE_INBOUND_CLOSED:
            case STATE_CLOSED:
                throw new IllegalStateException(decodeString(""));

            default:
        }
    }

    /**
     * Attempt to encrypt data.
     *
     * @param in    The clear text data to be encrypted.
     * @param out   The buffer for encrypted data.  This buffer should
     *              be of size {@link #getPacketBufferSize()}.
     *
     * @return the resulting state of the operation.
     *
     * @throws SSLException A problem was encountered
     *                          while encrypting provided data.
     * @throws ReadOnlyBufferException if the out parameter is a
     *         read-only <code>ByteBuffer</code>
     */
    public ProtoSSLEngineResult wrap(ByteBuffer in, ByteBuffer out)
        throws SSLException, ReadOnlyBufferException {

        if (in != null && in.hasRemaining()) {
            if (state == STATE_NEGOTIATED) {
                state = STATE_APPLICATION;
            } else if (state == STATE_INITIAL) {
                throw new SSLProtocolException(decodeString(""));
            }
        }

        ProtoSSLEngineResult result = null;
        int produced = 0;
        Status s = null;


        if (out == null) {
            throw new NullPointerException();
        }

        if (out.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }

        switch (state) {
        case STATE_NEGOTIATED:
          result = new ProtoSSLEngineResult(Status.OK, 0, 0);
          break;

        case STATE_INITIAL:
        case STATE_RENEGOTIATING:

              if (in != null && in.hasRemaining()) {
                try {

                result = wrapRecords(new ByteBuffer[]{in}, new ByteBuffer[]{out});

                }
                catch (BufferOverflowException ex) {
                  if (Debug.isLoggable(decodeString(""))) {
                    Debug.logDetail(Debug.logger,
                        decodeString("") +
                        ex.toString());
                    ex.printStackTrace();
                  }
                  result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                }

              }
              // Handshake in progress.
              else if (handshaker != null && handshaker.hasStarted()) {

                // Empty our TX pipe first.
                if (! recordBuffer.isEmpty()) {
                    try {
                        produced = recordBuffer.drainTo(out);
                    }
                    catch (IOException ex) {
                      if (Debug.isLoggable(decodeString(""))) {
                        Debug.logDetail(Debug.logger,
                            decodeString("") +
                            ex.toString());
                        ex.printStackTrace();
                      }
                      if (ex.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                      }
                      else {
                        handleException(ex);
                      }
                    }

                    if (! recordBuffer.isEmpty()) {
                      s = Status.HS_NEED_WRAP;
                    }
                    else {
                      if (handshakeFinishing) {
                        s = Status.HS_FINISHED;
                        // Make this the active session.
                        session = handshaker.getSession();
                        handshaker = null;
                        state = STATE_NEGOTIATED;
                      }
                      // Queue empty.
                      else {
                        try {
                            s = handshaker.handshakeStatus();
                            if (s == Status.HS_FINISHED) {
                                handshakeFinishing = true;
                                s = Status.HS_NEED_UNWRAP;
                            }
                        }
                        catch (IOException ex) {
                          if (Debug.isLoggable(decodeString(""))) {
                            Debug.logDetail(Debug.logger,
                                decodeString("") +
                                ex.toString());
                            ex.printStackTrace();
                          }
                          handleException(ex);
                        }
                      }
                    }
                }
                // Nothing pending: let the handshaker produce output.
                else {
                    try {
                        s = handshaker.produceOutput();
                        produced = recordBuffer.drainTo(out);
                        if (s == Status.HS_FINISHED) {
                            if (! recordBuffer.isEmpty()) {
                                s = Status.HS_NEED_WRAP;
                                handshakeFinishing = true;
                            }
                        }
                    }
                    catch (IOException ex) {
                      if (Debug.isLoggable(decodeString(""))) {
                        Debug.logDetail(Debug.logger,
                            decodeString("") +
                                    ex.toString());
                        ex.printStackTrace();
                      }
                      if (ex.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                      }
                      else {
                        handleException(ex);
                      }
                    }
                }
                result = new ProtoSSLEngineResult(s, 0, produced);
              }
              // No handshake started yet: start one.
              else {
                  try {
                    restartHandshake();
                    produced = recordBuffer.drainTo(out);
                    result = new ProtoSSLEngineResult(Status.HS_NEED_UNWRAP, 0, produced);
                  }
                  catch (IOException ex) {
                    if (Debug.isLoggable(decodeString(""))) {
                      Debug.logDetail(Debug.logger,
                          decodeString("") +
                                  ex.toString());
                      ex.printStackTrace();
                    }
                    if (ex.getCause() instanceof BufferOverflowException) {
                      result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    else {
                      handleException(ex);
                  }
                  }
              }
          break;


        case STATE_APPLICATION:
          try {
            result = wrapRecords(new ByteBuffer[]{in}, new ByteBuffer[]{out});
          }
          catch (BufferOverflowException ex) {
              result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
          }

          break;


        case STATE_OUTBOUND_CLOSED:
          if (!outboundDone && in != null && in.remaining() != 0) {
            try {
              result = wrapRecords(new ByteBuffer[]{in}, new ByteBuffer[]{out});
            }
            catch (BufferOverflowException ex) {
              if (Debug.isLoggable(decodeString(""))) {
                Debug.logDetail(Debug.logger,
                    decodeString("") +
                    ex.toString());
                ex.printStackTrace();
              }
              result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
            }
            break;
          }
          // fall through to drain pending records

        case STATE_INBOUND_CLOSED:
          if (! recordBuffer.isEmpty()) {
            int bytesDrained = 0;

            try {
              bytesDrained = recordBuffer.drainTo(out);
            } catch (IOException ex) {
              if (Debug.isLoggable(decodeString(""))) {
                Debug.logDetail(Debug.logger,
                    decodeString("") +
                    ex.toString());
                ex.printStackTrace();
              }
              if (ex.getCause() instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
              }
              shutdown();
              throw (SSLException) new SSLException(ex.toString()).initCause(ex);
            }

            if (! recordBuffer.isEmpty()) {
                s = Status.HS_NEED_WRAP;
            }
            else {
                // Fully drained, now close.
              shutdown();

              s = Status.CLOSED;
            }
            result = new ProtoSSLEngineResult(s, 0, bytesDrained);
          }
          else {
            // Nothing to drain, now close.
            shutdown();

            result = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
          }
          break;


        case STATE_CLOSED:
          result = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
          break;
        }


        if (Debug.isLoggable(decodeString(""))) {
            Debug.log(Debug.logger, decodeString("") + result.inBytesConsumed()
                + decodeString("") + result.outBytesProduced() + decodeString("") + result.getStatus());
        }
        return result;
    }

    /**
     * Attempt to encrypt data.
     *
     * @param in    The clear text data to be encrypted.
     * @param out   The buffers for encrypted data.
     *
     * @return the resulting state of the operation.
     *
     * @throws SSLException A problem was encountered
     *                          while encrypting provided data.
     * @throws ReadOnlyBufferException if an out buffer is a
     *         read-only <code>ByteBuffer</code>
     */
    public ProtoSSLEngineResult wrap(ByteBuffer[] in, ByteBuffer[] out)
        throws SSLException, ReadOnlyBufferException {

        boolean hasData = false;

        ByteBuffer[] ins = in;
        if (in != null && in.length > 0){

            // Check if there actually is any data present
            for (int i=0; i < in.length; i++) {
              if (in[i] != null) {
                if (in[i].hasRemaining()) {
                  hasData = true;
                  break;
                }
              }
            }

            if (hasData) {
              // Check for null buffers and remove them
              int num_buffers = 0;
              for (int i=0; i < in.length; i++) {
                if (in[i] != null) {
                  num_buffers++;
                }
              }
              if (num_buffers < in.length) {
                ins = new ByteBuffer[num_buffers];
                for (int i=0, k=0; i < in.length; i++, k++) {
                  if (in[i] != null) {
                    ins[k] = in[i];
                  }
                  else {
                    k--;
                  }
                }

              }
              if (state == STATE_NEGOTIATED) {
                state = STATE_APPLICATION;
              } else if (state == STATE_INITIAL) {
                throw new SSLProtocolException(decodeString(""));
              }
            }
        } else {
            // no data available.
            hasData = false;
        }

        if (out != null && out.length != 0) {
            for (int i=0; i<out.length; i++){
              if (out[i] == null) {
                throw new NullPointerException();
              }
              if (out[i].isReadOnly()) {
                throw new ReadOnlyBufferException();
              }
            }
        } else {
            throw new NullPointerException();
        }

        ProtoSSLEngineResult result = null;
        int produced = 0;
        Status s = null;


        switch (state) {
        case STATE_NEGOTIATED:
          result = new ProtoSSLEngineResult(Status.OK, 0, 0);
          break;

        case STATE_INITIAL:
        case STATE_RENEGOTIATING:

            if (hasData) {
              try {

                result = wrapRecords(ins, out);
              }
              catch (BufferOverflowException ex) {
                if (Debug.isLoggable(decodeString(""))) {
                  Debug.logDetail(Debug.logger,
                                  decodeString("") +
                                  ex.toString());
                  ex.printStackTrace();
              }
              result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
              }
            }
            // Handshake in progress.
            else if (handshaker != null && handshaker.hasStarted()) {

              // Empty our TX pipe first.
              if (! recordBuffer.isEmpty()) {
                try {
                    produced = recordBuffer.drainTo(out);
                }
                catch (IOException ex) {
                  if (Debug.isLoggable(decodeString(""))) {
                    Debug.logDetail(Debug.logger,
                                    decodeString("") +
                                    ex.toString());
                    ex.printStackTrace();
                  }
                  if (ex.getCause() instanceof BufferOverflowException) {
                    return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                  }
                  else {
                    handleException(ex);
                  }
                }

                if (! recordBuffer.isEmpty()) {
                  s = Status.HS_NEED_WRAP;
                }
                else {
                  if (handshakeFinishing) {
                    s = Status.HS_FINISHED;
                    // Make this the active session.
                    session = handshaker.getSession();
                    handshaker = null;
                    state = STATE_NEGOTIATED;
                  }
                  // Queue empty.
                  else {
                    try {
                        s = handshaker.handshakeStatus();
                        if (s == Status.HS_FINISHED) {
                            handshakeFinishing = true;
                            s = Status.HS_NEED_UNWRAP;
                        }
                    }
                    catch (IOException ex) {
                      if (Debug.isLoggable(decodeString(""))) {
                        Debug.logDetail(Debug.logger,
                          decodeString("") +
                            ex.toString());
                        ex.printStackTrace();
                      }
                      handleException(ex);
                    }
                  }
                }
              }
              // Nothing pending: let the handshaker produce output.
              else {
                  try {
                    s = handshaker.produceOutput();
                    produced = recordBuffer.drainTo(out);
                    if (s == Status.HS_FINISHED) {
                        if (! recordBuffer.isEmpty()) {
                        s = Status.HS_NEED_WRAP;
                        handshakeFinishing = true;
                        }
                    }
                  }
                  catch (IOException ex) {
                    if (Debug.isLoggable(decodeString(""))) {
                      Debug.logDetail(Debug.logger,
                          decodeString("") +
                                      ex.toString());
                      ex.printStackTrace();
                    }
                    if (ex.getCause() instanceof BufferOverflowException) {
                      return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    else {
                      handleException(ex);
                    }
                  }
              }
              result = new ProtoSSLEngineResult(s, 0, produced);
            }
            // No handshake started yet: start one.
            else {
              try {
                restartHandshake();
                produced = recordBuffer.drainTo(out);
                result = new ProtoSSLEngineResult(Status.HS_NEED_UNWRAP, 0, produced);
              }
              catch (IOException ex) {
                if (Debug.isLoggable(decodeString(""))) {
                  Debug.logDetail(Debug.logger,
                      decodeString("") +
                                  ex.toString());
                  ex.printStackTrace();
                }
                if (ex.getCause() instanceof BufferOverflowException) {
                  result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
                }
                else {
                  handleException(ex);
                }
              }
            }

          break;

        case STATE_APPLICATION:
          if (hasData) {
            try {
              result = wrapRecords(ins, out);
            }
            catch (BufferOverflowException ex) {
              if (Debug.isLoggable(decodeString(""))) {
                Debug.logDetail(Debug.logger,
                    decodeString("") +
                    ex.toString());
                ex.printStackTrace();
              }
              result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
            }
          }
          else {
            // ignore;
              result = new ProtoSSLEngineResult(Status.OK, 0, 0);
          }
          break;

        case STATE_OUTBOUND_CLOSED:
          if (!outboundDone && hasData) {
            try {
              result = wrapRecords(ins, out);
            }
            catch (BufferOverflowException ex) {
              if (Debug.isLoggable(decodeString(""))) {
                Debug.logDetail(Debug.logger,
                    decodeString("") +
                    ex.toString());
                ex.printStackTrace();
              }
              result = new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
            }
            break;
          }
          // fall through to drain pending records

        case STATE_INBOUND_CLOSED:
          if (! recordBuffer.isEmpty()) {
            int bytesDrained = 0;

            try {
              bytesDrained = recordBuffer.drainTo(out);
            } catch (IOException ex) {
              if (Debug.isLoggable(decodeString(""))) {
                Debug.logDetail(Debug.logger,
                    decodeString("") +
                    ex.toString());
                ex.printStackTrace();
              }
              if (ex.getCause() instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
              }
              shutdown();
              throw (SSLException) new SSLException(ex.toString()).initCause(ex);
            }

            if (! recordBuffer.isEmpty()) {
                s = Status.HS_NEED_WRAP;
            }
            else {
              // Fully drained, now close.
              shutdown();
              s = Status.CLOSED;
            }
            result = new ProtoSSLEngineResult(s, 0, bytesDrained);
          }
          else {
            // Nothing to drain, now close.
            shutdown();
            result = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
          }
          break;

        case STATE_CLOSED:
          result = new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
          break;
        }

        if (Debug.isLoggable(decodeString(""))) {
          Debug.log(Debug.logger, decodeString("") + result.inBytesConsumed()
                    + decodeString("") + result.outBytesProduced() + decodeString("") + result.getStatus());
        }
        return result;
    }


    /**
     * Attempt to decrypt data.
     *
     * @param in    The ciphertext data to decrypt.
     * @param out   The buffer for decrypted data.  The maximum size should
     *              be {@link #getApplicationBufferSize()}.
     *
     * @return the resulting state of the operation.
     *
     * @throws SSLException A problem was encountered
     *                          during the decryption process.
     * @throws ReadOnlyBufferException if the out parameter is a
     *         read-only <code>ByteBuffer</code>
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer in, ByteBuffer out)
        throws SSLException, ReadOnlyBufferException {

        ProtoSSLEngineResult result = null;

        switch (state) {
        case STATE_OUTBOUND_CLOSED:
        case STATE_INBOUND_CLOSED:
          if (inboundDone || in == null || in.remaining() == 0) {
            if (! recordBuffer.isEmpty()) {
              return new ProtoSSLEngineResult(Status.HS_NEED_WRAP, 0, 0);
            }
            else {
              shutdown();
              return new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
            }
          }
          break;

        case STATE_CLOSED:
          return new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
        }

        // No input: in the initial state let the handshaker continue.
        if (in == null || in.remaining() == 0) {
          if (state != STATE_INITIAL) {
            return new ProtoSSLEngineResult(Status.BUFFER_UNDERFLOW, 0, 0);
          }
          if (! recordBuffer.isEmpty()) {
            return new ProtoSSLEngineResult(Status.HS_NEED_WRAP, 0, 0);
          }
          try {
              return new ProtoSSLEngineResult(handshaker.handshakeStatus(), 0, 0);
          }
          catch (IOException ex) {
            if (Debug.isLoggable(decodeString(""))) {
              Debug.logDetail(Debug.logger,
                  decodeString("") +
                  ex.toString());
              ex.printStackTrace();
            }
            handleException(ex);
          }
        }

        if (out != null && out.isReadOnly()) {
          throw new ReadOnlyBufferException();
        }

        try {
          if (Debug.isLoggable(decodeString(""))) {
            Debug.log(Debug.logger, decodeString(""));
          }
          result = unwrapRecord(inputPipe.record, new ByteBuffer[]{in},
              new ByteBuffer[]{out});
        } catch (IOException ex) {
          if (Debug.isLoggable(decodeString(""))) {
            Debug.logDetail(Debug.logger,
                decodeString("") +
                ex.toString());
            ex.printStackTrace();
          }
          Throwable nested_ex = ex.getCause();
          if (nested_ex != null) {
            if (nested_ex instanceof BufferOverflowException) {
              return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
            } else {
              handleException(ex);
            }
          }
          else {
            handleException(ex);
          }
        }

        if (Debug.isLoggable(decodeString(""))) {
          Debug.log(Debug.logger, decodeString("") + result.inBytesConsumed()
                    + decodeString("") + result.outBytesProduced()
                    + decodeString("") + result.getStatus());
        }
        return result;

    }


    /**
     * Attempt to decrypt data.
     *
     * @param in    The ciphertext data to decrypt.
     * @param out   The buffers for decrypted data.
     *
     * @return the resulting state of the operation.
     *
     * @throws SSLException A problem was encountered
     *                          during the decryption process.
     * @throws ReadOnlyBufferException if an out buffer is a
     *         read-only <code>ByteBuffer</code>
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer[] in, ByteBuffer[] out)
        throws SSLException, ReadOnlyBufferException {

        ProtoSSLEngineResult result = null;

        ByteBuffer[] ins;
        boolean empty = false;

        if (in == null || in.length == 0){
          empty = true;
        }
        else {
          for (int i=0; i < in.length; i++){
            if (in[i] != null) {
              if (in[i].remaining() != 0){
                empty = false;
                break;
              }
            }
            empty = true;
          }
          if (! empty) {
            // Check for null buffers and remove them
            int num_buffers = 0;
            for (int i=0; i < in.length; i++) {
              if (in[i] != null) {
                num_buffers++;
              }
            }
            if (num_buffers < in.length) {
              ins = new ByteBuffer[num_buffers];
              for (int i=0, k=0; i < in.length; i++, k++) {
                if (in[i] != null) {
                  ins[k] = in[i];
                }
                else {
                  k--;
                }
              }
              in = ins;
            }

          }
        }



        switch (state) {
        case STATE_OUTBOUND_CLOSED:
        case STATE_INBOUND_CLOSED:
          if (inboundDone || empty) {
            if (! recordBuffer.isEmpty()) {
              return new ProtoSSLEngineResult(Status.HS_NEED_WRAP, 0, 0);
            }
            else {
              shutdown();
              return new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
            }
          }
          break;

        case STATE_CLOSED:
          return new ProtoSSLEngineResult(Status.CLOSED, 0, 0);
        }

        // No input: in the initial state let the handshaker continue.
        if (empty) {
          if (state != STATE_INITIAL) {
            return new ProtoSSLEngineResult(Status.BUFFER_UNDERFLOW, 0, 0);
          }
          if (! recordBuffer.isEmpty()) {
            return new ProtoSSLEngineResult(Status.HS_NEED_WRAP, 0, 0);
          }
          try {
              return new ProtoSSLEngineResult(handshaker.handshakeStatus(), 0, 0);
          }
          catch (IOException ex) {
            if (Debug.isLoggable(decodeString(""))) {
              Debug.logDetail(Debug.logger,
                  decodeString("") +
                  ex.toString());
              ex.printStackTrace();
            }
            handleException(ex);
          }
        }

        if (out != null) {
          for (int i=0; i < out.length; i++){
            if (out[i].isReadOnly()) {
              throw new ReadOnlyBufferException();
            }
          }
        }

        try {
          if (Debug.isLoggable(decodeString(""))) {
            Debug.log(Debug.logger, decodeString(""));
          }
          result = unwrapRecord(inputPipe.record, in, out);

        }
        catch (IOException ex) {
          if (Debug.isLoggable(decodeString(""))) {
            Debug.logDetail(Debug.logger,
                decodeString("") +
                ex.toString());
            ex.printStackTrace();
          }
          if (ex.getCause() instanceof BufferOverflowException) {
            return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
          } else {
            handleException(ex);
          }
        }

        if (Debug.isLoggable(decodeString(""))) {
          Debug.log(Debug.logger, decodeString("") + result.inBytesConsumed()
                    + decodeString("") + result.outBytesProduced()
                    + decodeString("") + result.getStatus());
        }
        return result;
    }

    /**
     * Returns a pending task for this engine, or null if none is available.
     *
     * @return A pending task, if available.
     */
    public Runnable getDelegatedTask() {
        Runnable run = null;

        if (handshaker != null) {
          run = handshaker.takeReadyTask();
        }

        return run;
    }


    /** Creates a new handshaker and starts it where appropriate. */
    private void restartHandshake() throws IOException {
      createHandshaker();

      if (handshaker instanceof ClientHandshaker) {
        handshaker.startHandshake();
      } else if (state != STATE_INITIAL) {
        handshaker.startHandshake();
        handshaker.handshakeHash.reset();
      }
    }


    /**
     * Returns the peer host name given at creation, or null.
     */
    public String getPeerHost() {
        return peerHost;
    }

    /**
     * Returns the peer port given at creation.
     */
    public int getPeerPort() {
        return peerPort;
    }

    public boolean isInboundDone() {
        return inboundDone;
    }

    public boolean isOutboundDone() {
        if (state == STATE_CLOSED) {
            outboundDone = true;
            return true;
        } else {
            return false;
        }
    }


    /* ------------------------------------------------------------------------

       Shutdown related methods.

       ------------------------------------------------------------------------
    */


    /** Close the outbound side of the engine and
        send a close_notify alert if no alert has been sent yet.
    */
    public void closeOutbound() {
        closeOut(true);
    }

    private void closeOut(boolean sendAlert) {
        if (! outboundDone) {
            if (state == STATE_INITIAL) {
                state = STATE_INBOUND_CLOSED;
            }
            else {
                state = STATE_OUTBOUND_CLOSED;
            }

            outboundDone = true;

            if (sendAlert & !alertSent) {
                try {
                    // warning, close_notify
                    sendAlert((byte) 1, (byte) 0);
                }
                catch (IOException ioe) {
                    // inconsequential
                }
            }
        }
    }


    /** Close the inbound side of the engine and
        send a close_notify alert if no alert has been sent yet.
    */
    public void closeInbound() {
        closeIn(true);
    }

    private void closeIn(boolean sendAlert) {

        if (! inboundDone) {
            if (state == STATE_INITIAL) {
                state = STATE_INBOUND_CLOSED;
            }
            else {
                state = STATE_OUTBOUND_CLOSED;
            }
            inboundDone = true;

            if (sendAlert & !alertSent) {
                try {
                    // warning, close_notify
                    sendAlert((byte) 1, (byte) 0);
                }
                catch (IOException ioe) {
                    // inconsequential
                }
            }
        }
    }

    /**
     * Sets whether a new SSL session may be established by this engine.
     *
     * @param flag true indicates that sessions may be created
     */
     public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
        // Pass on to a handshaker that has not started yet.
        if ((handshaker != null) && !handshaker.hasStarted()) {
            handshaker.setEnableSessionCreation(enableSessionCreation);
        }
     }


     /**
      * Returns whether new sessions may be established by this engine.
      */
     public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
     }

    public int getPacketBufferSize() {
      return MAX_PACKET_SIZE;
    }

    public int getApplicationBufferSize() {
      return MAX_APP_DATA_SIZE;
    }


    private ProtoSSLEngineResult.Status processAlert(InputRecord r)
    throws IOException {

        ProtoSSLEngineResult.Status result = null;

        byte    level = (byte) r.read();
        byte    description = (byte) r.read();

        if (description == -1) { // check for short message
            // illegal_parameter
            fatal((byte) 47,
                decodeString(""));
        }
        boolean logThis = Debug.isLoggable(decodeString(""));

        if (logThis) {
            Debug.logDetail(Debug.logger, currentThreadName());
            Debug.logDetail(Debug.logger, decodeString("") + protocolVersion + decodeString(""));
            if (level == 2) {
              Debug.logDetail(Debug.logger, decodeString(""));
            } else if (level == 1) {
              Debug.logDetail(Debug.logger, decodeString(""));
            } else {
              Debug.logDetail(Debug.logger, decodeString("")
                                        + (0xff & level)
                                        + decodeString(""));
            }
            Debug.log(Debug.logger, AlertUtil.describe(description));
        }


        // level 1: warning
        if (level == 1) {
            switch (description) {
            // close_notify
            case 0:
              if (state == STATE_INITIAL) {
                // unexpected_message
                fatal((byte) 10,
                      decodeString(""));
              }
              shutdown();
              result = Status.CLOSED;
              break;

            default:
              if (handshaker != null) {
                handshaker.processWarningAlert(description);
              }
              result = Status.HS_NEED_UNWRAP;
            }
        } else {
            String reason = decodeString("")
                + AlertUtil.describe(description);

            // Keep only the first exception.
            if (handshakeException == null) {
                handshakeException = AlertUtil.createFromAlert(description, reason);
            }
            // unexpected_message
            fatal((byte) 10, reason);
        }

        return result;
    }

    public void setRecordFlag(boolean flag) throws IOException {
    }


    public String getHostName() {
      return getPeerHost();
    }

    public int getPort() {
      return getPeerPort();
    }

    public int getLocalPort() {
      return -1;
    }

    public void close(){
      shutdown();
    }

    public String getPeerAddress() {
      try {
        return InetAddress.getByName(getHostName()).getHostAddress();
      }
      catch (UnknownHostException ex) {
        return null;
      }
    }

    public void handleException(Exception ex) throws SSLException {

      if ((state == STATE_OUTBOUND_CLOSED) ||
        (state == STATE_INBOUND_CLOSED) ||
        (state == STATE_CLOSED) ) {

        throw (SSLException) new SSLException(
            ex.toString()).initCause(ex);
      }
      else {
        boolean isSSL = ex instanceof SSLException;
        if (!isSSL && ex instanceof IOException) {
          try {
            // unexpected_message
            fatal((byte) 10, ex);
          }
          catch (IOException ioe) {
            throw (SSLException) new SSLException(
                ex.toString()).initCause(ioe);
          }
        }
        // unexpected_message or internal_error
        fatal(isSSL ? (byte) 10 : (byte) 80, ex);
      }
    }

    private ProtoSSLEngineResult wrapRecords(ByteBuffer[] in, ByteBuffer[] out)
    throws SSLException {
      // The number of bytes which were read from the src buffers
      int consumed = 0;
      int produced = 0;

      // Keep track of the current positions of the src buffers
      int srcpos[] = new int[in.length];
      // needed for reset in both exception cases
      for (int i=0; i<in.length; i++) {
        srcpos[i] = in[i].position();
      }
      // Total size of all dsts
      int remaining = 0;
      for (int i=0; i<out.length; i++) {
        remaining += out[i].remaining();
      }

      try {

        synchronized(lock) {

          for (int i=0; i<in.length && consumed < MAX_APP_DATA_SIZE; i++) {
            // we only accept this number of bytes
            int length = Math.min(in[i].remaining(), MAX_APP_DATA_SIZE - consumed);
            consumed += length;
            if (in[i].hasArray()) {
              // Write straight from the buffer's backing array.
              outputPipe.record.write(in[i].array(), in[i].position() + in[i].arrayOffset(),
                  length);
              in[i].position(in[i].position() + length);
            }
            else {
              byte[] ba = new byte[length];
              in[i].get(ba, 0, ba.length);

              outputPipe.record.write(ba);
            }
          }
          if (outputPipe.record.wouldOverflow(remaining, writeMacState, writeCipherSpec)) {
            outputPipe.record.reset();
            throw new BufferOverflowException();
          }
          outputPipe.record.setMacState(writeMacState);
          outputPipe.record.setCipherSpec(writeCipherSpec);
          // Drain the record into the dsts ByteBuffers
          produced = outputPipe.record.drainTo(out);

        }
      }
      catch(IOException ex) {
        // Reset the src buffers' positions to those at entry
        for (int i=0; i<in.length; i++) {
          in[i].position(srcpos[i]);
        }
        handleException(ex);
      }
      catch(RuntimeException ex) {
        for (int i=0; i<in.length; i++) {
          in[i].position(srcpos[i]);
        }
        if (ex instanceof BufferOverflowException) {
          return new ProtoSSLEngineResult(Status.BUFFER_OVERFLOW, 0, 0);
        }
        else {
          handleException(ex);
        }
      }

      return new ProtoSSLEngineResult(Status.OK, consumed, produced);
    }


    /** Decodes an obfuscated string literal. */
    private static String decodeString(String string) {
      char[] chars = string.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
        case 0:
          key = 124;
          break;
        case 1:
          key = 9;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 105;
          break;
        default:
          key = 111;
          break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
    }
}
