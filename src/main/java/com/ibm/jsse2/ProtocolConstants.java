package com.ibm.jsse2;

/**
 * Constants shared by the handshakers.
 */
interface ProtocolConstants {

    // the version of the records sent before a version is negotiated
    ProtocolVersion INITIAL_VERSION = ProtocolVersion.DEFAULT;
}
