/*
 * Declares the calls a handshaker makes back into the engine that runs it. These cover checking
 * and closing the connection, reading and writing records, sending warnings and fatal alerts,
 * switching the protocol version and write state, and naming the peer and the ports.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * What a handshaker asks of the engine that runs it.
 */
interface EngineHost {

    void checkNotClosed() throws IOException;

    void processRecord(InputRecord record) throws IOException;

    Object getLock();

    /**
     * HandshakeOutputStream.flush passes its handshake record here, and only when that record
     * holds data.
     */
    void writeRecord(OutputRecord r) throws IOException;

    boolean isOpenForData() throws IOException;

    InputPipe getInputPipe();

    void sendWarning(byte alertDescription) throws IOException;

    void fatal(byte alertDescription, String reason) throws SSLException;

    void fatal(byte alertDescription, Throwable cause) throws SSLException;

    void fatal(byte alertDescription, String reason, Throwable cause) throws SSLException;

    void updateWriteState() throws SSLException;

    void setProtocolVersion(ProtocolVersion version);

    void setRecordFlag(boolean flag) throws IOException;

    String getHostName();

    int getPort();

    int getLocalPort();

    void close();

    String getPeerAddress();

    void handleException(Exception ex) throws SSLException;
}
