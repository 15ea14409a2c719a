package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Ephemeral Diffie-Hellman: the group p, g and this side's key pair.
 */
final class DHParams {

    // the 1024-bit MODP group of RFC 2409 (Oakley group 2)
    private static final BigInteger P1024 = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
        + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    // a 512-bit safe prime for the export suites
    private static final BigInteger P512 = new BigInteger(
        "9ABE29E322EC0C1D4A08A3932F78AEE61846ECC257E5C5084318FDB6814A7A46"
        + "716DE1C92603573DBE6DA8F6EA81D2B2AAA74280CA46D5C9D598D8BA438FCBA7", 16);

    private static final BigInteger G = BigInteger.valueOf(2);

    private final BigInteger p;
    private final BigInteger g;
    private final BigInteger x;
    private final BigInteger y;

    // A server's key pair in the fixed group: 512 bits for export suites.
    DHParams(boolean exportable, SecureRandom random) {
        this(exportable ? P512 : P1024, G, random);
    }

    // A key pair in the group the peer chose.
    DHParams(BigInteger p, BigInteger g, SecureRandom random) {
        this.p = p;
        this.g = g;
        int bits = p.bitLength() - 1;
        x = new BigInteger(bits, random).setBit(bits - 1);
        y = g.modPow(x, p);
    }

    BigInteger getP() {
        return p;
    }

    BigInteger getG() {
        return g;
    }

    BigInteger getY() {
        return y;
    }

    // The shared secret with the peer's public value, without leading zero bytes.
    byte[] getAgreedSecret(BigInteger peerY) {
        return HandshakeMessage.toUnsignedBytes(peerY.modPow(x, p));
    }
}
