/*
 * Signs or verifies handshake data through one Signature object, in one of two modes. In plain
 * mode each update goes straight to the Signature. In combined mode updates go to an MD5 and a SHA
 * digest, and sign or verify first feeds their 36-byte concatenation to the Signature. Callers
 * construct it, call an init method, pass data through the update methods, then call sign or
 * verify. The fresh flag tracks whether the digests hold no data, so the init methods reset them
 * only when needed.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class HandshakeSignature {

	// current signature
    private Signature	signature;


    //  Combined mode: data is hashed with both digests and the
    //  concatenated digest values are passed to the signature.

    boolean		combined = false;
    /**
     * Used only in combined mode; these stay null in plain mode unless set through setDigests.
     */
    private MessageDigest	md5, sha;
    /**
     * True while neither digest has taken data since its last reset or digest call; update sets it
     * false, and resetDigests or finishHash set it true again.
     */
    private boolean		fresh;


    HandshakeSignature(String sigAlg) throws NoSuchAlgorithmException
    {
	this.signature = CryptoFactory.createSignature(sigAlg);

	// Combined mode is chosen by an exact, case-sensitive match of the requested algorithm against
	// the constant returned by decode.
	if (sigAlg.equals(decode(")fvYn\016]PNJ&"))) {
	    this.combined = true;
	    this.md5 = CryptoFactory.createMd5Digest();
	    this.sha = CryptoFactory.createShaDigest();
	    this.fresh = true;
	}
    }


    // Reverses the XOR encoding of string constants.
    private static String decode(String originalString) {
        // Each char is XORed with one of five key chars picked by its index modulo 5, so applying
        // the same loop twice restores the input.
        char chars[] = originalString.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 'g' : i % 5 == 1 ? ')' : i % 5 == 2 ? '8' : i % 5 == 3 ? '\034' : '\031'));
            i++;
        } while (i < length);

        return new String(chars);
    }

    HandshakeSignature(PrivateKey key, String sigAlg)
						throws NoSuchAlgorithmException {
	this.signature = CryptoFactory.getSignature(key, sigAlg);

	// Here the mode follows the key's own algorithm name, compared ignoring case, not the
	// requested signature algorithm.
	if (key.getAlgorithm().equalsIgnoreCase(decode("5zy"))) {
	    this.combined = true;
	    this.md5 = CryptoFactory.createMd5Digest();
	    this.sha = CryptoFactory.createShaDigest();
	    this.fresh = true;
	}
    }


    /**
     * Replaces the digests without touching fresh or combined, so while fresh is true the next
     * init call keeps any data these digests already hold.
     */
    void setDigests(MessageDigest md5, MessageDigest sha)
    {
	this.md5 = md5;
	this.sha = sha;
    }


    private void resetDigests()
    {
	// When nothing has been hashed since the last reset or digest, both digests are already empty
	// and the reset is skipped.
	if (!this.fresh) {
	    md5.reset();
	    sha.reset();
	    fresh = true;
	}
    }

    void initVerify(PublicKey key)
						throws InvalidKeyException {
	// Resetting before each init keeps data hashed for an earlier sign or verify out of this one.
	if (combined)
	    resetDigests();
	signature.initVerify(key);
    }

    void initSign(PrivateKey key)
						throws InvalidKeyException {
	if (combined)
	    resetDigests();
	signature.initSign(key);
    }

    void initSign(PrivateKey key, SecureRandom sr)
						throws InvalidKeyException {
	if (combined)
	    resetDigests();
	signature.initSign(key, sr);
    }

    void update(byte b) throws SignatureException
    {
	if (combined) {
	    fresh = false;
	    md5.update(b);
	    sha.update(b);
	} else
	    signature.update(b);
    }

    void update(byte[] data) throws SignatureException
    {
	update(data, 0, data.length);
    }

    void update(byte[] data, int offset, int length)
					throws SignatureException
    {
	if (combined) {
	    fresh = false;
	    md5.update(data, offset, length);
	    sha.update(data, offset, length);
	} else
	    signature.update(data, offset, length);
    }

    /**
     * Returns null in plain mode; sign and verify call it only when combined is set.
     */
    private byte[] finishHash() throws DigestException
    {
	if (combined) {
	    // 16-byte MD5 digest followed by the 20-byte SHA digest.
	    byte[] bytes = new byte [36];

	    // MessageDigest.digest with a buffer both completes and resets the digest, and throws
	    // DigestException if the length given is smaller than the digest size.
	    md5.digest(bytes, 0, 16);
	    sha.digest(bytes, 16, 20);

	    fresh = true;
	    return bytes;
	} else
	    return null;
    }


    //  Sign the data passed to "update" before.

    byte[] sign() throws SignatureException
    {
	if (combined) {
	    try {
		byte[] bytes = finishHash();

		// In combined mode the Signature sees only these 36 bytes, never the raw handshake data.
		signature.update(bytes);
	    } catch (GeneralSecurityException e) {
		// Digest failures and Signature update failures both reach the caller as a
		// SignatureException carrying the original as its cause.
		throw (SignatureException)(new SignatureException().initCause(e));
	    }
	}
	return signature.sign();
    }


    boolean verify(byte[] signatureBytes) throws SignatureException
    {
	return verify(signatureBytes, 0, signatureBytes.length);
    }

    boolean verify(byte[] inArray, int inStart, int inLen)
			throws SignatureException {
	if (combined) {
	    try {
		byte[] bytes = finishHash();

		signature.update(bytes);
	    } catch (GeneralSecurityException e) {
		throw (SignatureException)(new SignatureException().initCause(e));
	    }
	}
	return signature.verify(inArray, inStart, inLen);
    }
}
