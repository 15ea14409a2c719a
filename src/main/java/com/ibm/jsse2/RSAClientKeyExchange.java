package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * ClientKeyExchange for RSA key exchange: the 48-byte premaster secret
 * encrypted with the server's RSA key.
 */
final class RSAClientKeyExchange extends HandshakeMessage {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    // SSL 3.0 sends the encrypted secret without a length
    private final boolean tls;
    private final byte[] encrypted;
    final byte[] preMaster;

    // The client's message: a new premaster secret that starts with maxVersion.
    RSAClientKeyExchange(ProtocolVersion version, ProtocolVersion maxVersion,
                         SecureRandom random, PublicKey key)
        throws GeneralSecurityException {
        tls = version.version >= ProtocolVersion.TLS10.version;
        preMaster = new byte[48];
        random.nextBytes(preMaster);
        preMaster[0] = maxVersion.major;
        preMaster[1] = maxVersion.minor;
        Cipher cipher = CryptoFactory.createCipher(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, random);
        encrypted = cipher.doFinal(preMaster);
    }

    // The server's view: the message of the given size, decrypted with its key.
    RSAClientKeyExchange(ProtocolVersion version, HandshakeInputStream input,
                         int messageSize, PrivateKey key)
        throws IOException, GeneralSecurityException {
        tls = version.version >= ProtocolVersion.TLS10.version;
        encrypted = tls ? input.readVector16() : input.readBytes(messageSize);
        Cipher cipher = CryptoFactory.getCipher(TRANSFORMATION, key);
        cipher.init(Cipher.DECRYPT_MODE, key);
        preMaster = cipher.doFinal(encrypted);
    }

    int messageType() {
        return CLIENT_KEY_EXCHANGE;
    }

    int getLength() {
        return (tls ? 2 : 0) + encrypted.length;
    }

    void send(HandshakeOutputStream output) throws IOException {
        if (tls) {
            output.writeVector16(encrypted);
        } else {
            output.write(encrypted);
        }
    }

    void print(PrintStream stream) throws IOException {
        stream.println("*** ClientKeyExchange, RSA PreMasterSecret, "
            + ProtocolVersion.fromBytes(preMaster[0], preMaster[1]));
    }
}
