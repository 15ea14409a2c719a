/*
 * Checks which JCA provider CryptoFactory picks for ciphers, that it refuses private keys of a
 * class it does not recognise, and that HandshakeSignature in NONEwithRSA mode signs and verifies
 * the MD5 and SHA-1 hashes of the data joined together. Each test makes its own keys, so the tests
 * share no state. The last test checks that two generators from createKeyPairGenerator are
 * separate objects, so setting up one does not change the other.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/**
 * CryptoFactory's choice of provider and its errors, HandshakeSignature's
 * combined MD5 + SHA-1 mode.
 */
class CryptoTest {

    // A private key of a class CryptoFactory does not know.
    private static PrivateKey foreignKey(final String algorithm) {
        // Only the algorithm name is real. The format and encoding are null, so the key's class is
        // the only thing that sets it apart from a real key.
        return new PrivateKey() {
            public String getAlgorithm() { return algorithm; }
            public String getFormat() { return null; }
            public byte[] getEncoded() { return null; }
        };
    }

    @Test
    void providerAndUnusableKeys() throws Exception {
        // The symmetric cipher must come from the provider named by ProviderConfig's default, not
        // from whichever provider the JCA would list first.
        assertEquals(ProviderConfig.getDefaultProviderName(),
            CryptoFactory.createCipher("DESede/CBC/NoPadding").getProvider().getName());
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        assertEquals("BC", CryptoFactory.getCipher("RSA/ECB/PKCS1Padding", rsa.getPrivate())
            .getProvider().getName());
        // Both the "RSA" and the "EC" algorithm names are refused, which shows the refusal depends
        // on the key's class and not on the name it reports.
        for (String algorithm : new String[] { "RSA", "EC" }) {
            assertThrows(java.security.NoSuchAlgorithmException.class,
                () -> CryptoFactory.getCipher("RSA/ECB/PKCS1Padding", foreignKey(algorithm)));
            assertThrows(java.security.NoSuchAlgorithmException.class,
                () -> CryptoFactory.getSignature(foreignKey(algorithm), "NONEwithRSA"));
        }
    }

    @Test
    void combinedSignatureSignsMd5AndShaOfTheData() throws Exception {
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] data = "server key exchange params".getBytes("UTF-8");
        HandshakeSignature signer = new HandshakeSignature(rsa.getPrivate(), "NONEwithRSA");
        // Signing follows the java.security.Signature order: initSign, then update, then sign.
        signer.initSign(rsa.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();

        // the signature holds MD5(data) + SHA-1(data), PKCS #1 padded
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        // Decrypting with the public key removes the PKCS #1 padding and leaves the raw signed
        // bytes to compare.
        rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPublic());
        // The 16-byte MD5 hash goes at offsets 0 to 15 and the 20-byte SHA-1 hash at 16 to 35, 36
        // bytes in all.
        byte[] hashes = new byte[36];
        System.arraycopy(MessageDigest.getInstance("MD5").digest(data), 0, hashes, 0, 16);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, hashes, 16, 20);
        assertArrayEquals(hashes, rsaCipher.doFinal(signature));

        HandshakeSignature verifier = new HandshakeSignature("NONEwithRSA");
        verifier.initVerify(rsa.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        // As with Signature, a verify call resets the accumulated data, so the data is fed again
        // before the offset-and-length overload checks the whole array.
        verifier.update(data);
        assertTrue(verifier.verify(signature, 0, signature.length));
    }

    @Test
    void keyPairGeneratorsAreNotShared() throws Exception {
        KeyPairGenerator first = CryptoFactory.createKeyPairGenerator("RSA");
        // If the factory returned a shared generator, the 1024 set on the second would also apply
        // to the first, and the modulus below would be 1024 bits instead of 512.
        first.initialize(512);
        KeyPairGenerator second = CryptoFactory.createKeyPairGenerator("RSA");
        second.initialize(1024);
        assertEquals(512, ((RSAPublicKey) first.generateKeyPair().getPublic()).getModulus().bitLength());
    }
}
