package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * An SSL 3.0 / TLS 1.0 engine: moves application data to and from records
 * with wrap and unwrap. Engines are made by EngineConfig.createEngine.
 * <p>
 * While a handshake is in progress the caller wraps with a null source and
 * unwraps what the peer sends, as the status of each result tells.
 */
public abstract class ProtoSSLEngine {

    public abstract ProtoSSLEngineResult wrap(ByteBuffer in, ByteBuffer out)
        throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] in, ByteBuffer[] out)
        throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer in, ByteBuffer out)
        throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] in, ByteBuffer[] out)
        throws SSLException, ReadOnlyBufferException;

    public abstract Runnable getDelegatedTask();

    public abstract void beginHandshake();

    public abstract boolean isHandshaking();

    public abstract void closeInbound();

    public abstract boolean isInboundDone();

    public abstract void closeOutbound();

    public abstract boolean isOutboundDone();

    public abstract String[] getSupportedCipherSuites();

    public abstract String[] getEnabledCipherSuites();

    public abstract void setEnabledCipherSuites(String[] suites);

    public abstract String[] getSupportedProtocols();

    public abstract String[] getEnabledProtocols();

    public abstract void setEnabledProtocols(String[] protocols);

    public abstract SSLSession getSession();

    public abstract void setUseClientMode(boolean mode);

    public abstract boolean getUseClientMode();

    public abstract void setNeedClientAuth(boolean need);

    public abstract boolean getNeedClientAuth();

    public abstract void setWantClientAuth(boolean want);

    public abstract boolean getWantClientAuth();

    public abstract void setEnableSessionCreation(boolean flag);

    public abstract boolean getEnableSessionCreation();

    public abstract String getPeerHost();

    public abstract int getPeerPort();

    public abstract int getPacketBufferSize();

    public abstract int getApplicationBufferSize();
}
