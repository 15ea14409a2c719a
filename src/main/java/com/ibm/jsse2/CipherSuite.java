/*
 * Registry of cipher suites. Each constant in CipherSuites calls add while that interface
 * initializes, which fills byId in declaration order (the order of preference) and byName for
 * lookups by name. The static block reads a CipherSuites field so that interface is initialized
 * before any lookup, which means every suite is registered whenever this class is used. The nested
 * types describe the parts of a suite: BulkCipher.newCipher builds the CipherSpec for one
 * direction and MacAlg.newMac builds the MacState. A suite counts as available only when its key
 * exchange is not NULL and its bulk cipher can actually be created.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A cipher suite: key exchange, bulk cipher and MAC algorithm.
 * The suites themselves are the constants of CipherSuites.
 */
final class CipherSuite {

    // the known suites by id, in order of preference, and by name
    private static final LinkedHashMap byId = new LinkedHashMap();
    private static final HashMap byName = new HashMap();

    static {
        // the suites register themselves when CipherSuites is loaded
        Object suites = CipherSuites.NULL_SUITE;
    }

    final String name;
    final int id;
    final KeyExchangeType keyExchange;
    final BulkCipher cipher;
    final MacAlg macAlg;
    final boolean exportable;

    private CipherSuite(String name, int id, KeyExchangeType keyExchange,
                BulkCipher cipher, MacAlg macAlg, boolean exportable) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        this.exportable = exportable;
    }

    // Creates a suite and adds it to the known suites.
    static CipherSuite add(String name, int id, KeyExchangeType keyExchange,
                           BulkCipher cipher, MacAlg macAlg, boolean exportable) {
        CipherSuite suite = new CipherSuite(name, id, keyExchange, cipher, macAlg, exportable);
        // Adding a second suite with the same id or name would replace the first in that map;
        // every constant in CipherSuites has its own id and name.
        byId.put(new Integer(id), suite);
        byName.put(name, suite);
        return suite;
    }

    // All known suites, most preferred first.
    static Collection allSuites() {
        // Returns the map's live values view, iterated in registration order.
        return byId.values();
    }

    static CipherSuite valueOf(String name) {
        // A null or unregistered name throws IllegalArgumentException instead of returning null.
        CipherSuite suite = name == null ? null : (CipherSuite) byName.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    // The suite with the given id; an unknown id gives a suite that is never available.
    static CipherSuite fromBytes(int id1, int id2) {
        // The two bytes are masked because Java bytes are signed. For example, 0x00 and 0x0A
        // combine to 10, which is SSL_RSA_WITH_3DES_EDE_CBC_SHA.
        int id = ((id1 & 0xff) << 8) | (id2 & 0xff);
        CipherSuite suite = (CipherSuite) byId.get(new Integer(id));
        if (suite == null) {
            // An unknown id, for example 0x1234, becomes a suite named "Unknown 0x1234" with NULL
            // parts, so isAvailable is false for it; it is not added to either map.
            suite = new CipherSuite("Unknown 0x" + Integer.toHexString(id), id,
                CipherSuites.NULL, CipherSuites.B_NULL, CipherSuites.M_NULL, false);
        }
        return suite;
    }

    boolean isAvailable() {
        // NULL_SUITE and suites with unknown ids both have the NULL key exchange, so they are
        // never available.
        return keyExchange != CipherSuites.NULL && cipher.isAvailable();
    }

    boolean supports(ProtocolVersion version) {
        // The suite itself is not consulted: every suite supports exactly the versions from SSL
        // 3.0 to TLS 1.0 by their numeric version.
        return version.version >= ProtocolVersion.SSL30.version
            && version.version <= ProtocolVersion.TLS10.version;
    }

    public String toString() {
        return name;
    }

    /**
     * A key exchange algorithm, and the type of the key that signs it.
     */
    static final class KeyExchangeType {

        final String name;

        // "RSA" or "DSA", null when no certificate is used
        final String keyAlgorithm;

        KeyExchangeType(String name, String keyAlgorithm) {
            this.name = name;
            this.keyAlgorithm = keyAlgorithm;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * A bulk cipher; export ciphers expand a short key.
     */
    static final class BulkCipher {

        /**
         * A null transformation means records are not encrypted; keySize is the secret length and
         * expandedKeySize is the key the cipher receives, for example 5 and 16 for 40-bit RC4.
         */
        final String transformation;
        final int keySize;
        final int expandedKeySize;
        final int ivSize;
        private Boolean available;

        BulkCipher(String transformation, int keySize, int expandedKeySize, int ivSize) {
            this.transformation = transformation;
            this.keySize = keySize;
            this.expandedKeySize = expandedKeySize;
            this.ivSize = ivSize;
        }

        CipherSpec newCipher(ProtocolVersion version, byte[] key, byte[] iv,
                             boolean encrypt) throws NoSuchAlgorithmException {
            if (transformation == null) {
                return CipherSpec.NULL;
            }
            Cipher cipher = CryptoFactory.createCipher(transformation);
            // SecretKeySpec needs only the algorithm before the first slash, so
            // "DESede/CBC/NoPadding" gives "DESede", and "RC4" is used whole.
            int slash = transformation.indexOf('/');
            String algorithm = slash < 0 ? transformation : transformation.substring(0, slash);
            try {
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, algorithm),
                    iv == null ? null : new IvParameterSpec(iv));
            }
            catch (GeneralSecurityException e) {
                // Initialization failures are rethrown as NoSuchAlgorithmException, so callers
                // handle a single exception type; isAvailable depends on this to mark the cipher
                // unavailable.
                throw (NoSuchAlgorithmException)
                    new NoSuchAlgorithmException(transformation).initCause(e);
            }
            // ivSize is passed as the block size, so the CBC ciphers pad to 8-byte blocks and RC4,
            // with ivSize 0, is treated as a stream cipher.
            return new CipherSpec(cipher, ivSize, version);
        }

        /**
         * The first call tries to build an encrypting cipher with a key of expandedKeySize bytes
         * and caches the result; the method is synchronized so the probe runs once.
         */
        synchronized boolean isAvailable() {
            if (available == null) {
                try {
                    newCipher(ProtocolVersion.DEFAULT, new byte[expandedKeySize],
                        ivSize == 0 ? null : new byte[ivSize], true);
                    available = Boolean.TRUE;
                }
                catch (NoSuchAlgorithmException e) {
                    available = Boolean.FALSE;
                }
            }
            return available.booleanValue();
        }
    }

    /**
     * A MAC algorithm: MD5, SHA or none.
     */
    static final class MacAlg {

        final String name;
        final int size;

        MacAlg(String name, int size) {
            this.name = name;
            this.size = size;
        }

        MacState newMac(ProtocolVersion version, byte[] secret)
            throws NoSuchAlgorithmException {
            // A MAC size of 16 selects MD5, any other nonzero size (20 for SHA) selects SHA, and 0
            // means no MAC.
            if (size == 0) {
                return MacState.NULL;
            }
            MessageDigest md = size == 16 ? CryptoFactory.createMd5Digest()
                                          : CryptoFactory.createShaDigest();
            return new MacState(md, version, secret);
        }
    }
}
