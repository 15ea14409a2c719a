/*
 * Holds a protocol version as a 16-bit number split into major and minor bytes. The known versions
 * are shared instances, so callers can compare them with ==.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: SSL 3.0 or TLS 1.0.
 */
final class ProtocolVersion {

    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");

    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");

    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    static final ProtocolVersion DEFAULT = TLS10;

    final int version;

    final byte major;

    final byte minor;

    final String name;

    private ProtocolVersion(int version, String name) {
        this.version = version;
        this.name = name;
        // For example, 0x0301 splits into major 3 and minor 1.
        this.major = (byte) (version >>> 8);
        this.minor = (byte) (version & 0xff);
    }

    static ProtocolVersion fromBytes(int major, int minor) {
        // Masking with 0xff undoes the sign extension of byte arguments. Major 3 and minor 1 give
        // 0x0301 and return TLS10; any other pair gets a new instance with a name such as
        // "Unknown-3.2".
        int v = ((major & 0xff) << 8) | (minor & 0xff);
        if (v == SSL30.version) {
            return SSL30;
        } else if (v == TLS10.version) {
            return TLS10;
        }
        return new ProtocolVersion(v, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    static ProtocolVersion valueOf(String name) {
        if (name.equals(SSL30.name)) {
            return SSL30;
        } else if (name.equals(TLS10.name)) {
            return TLS10;
        }
        // NONE cannot be chosen by name; only the two real versions are accepted.
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    public String toString() {
        return name;
    }
}
