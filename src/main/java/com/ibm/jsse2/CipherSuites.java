/*
 * Declares the building blocks of cipher suites and the suites themselves. Interface fields are
 * implicitly static and final and are initialized in declaration order. Each suite constant calls
 * CipherSuite.add, so the order of these lines is the order of preference used by allSuites and
 * getDefault. Other code compares the parts by identity, for example keyExchange ==
 * CipherSuites.RSA, so each part exists only once.
 */
package com.ibm.jsse2;

/**
 * The key exchanges, bulk ciphers, MAC algorithms and cipher suites,
 * the suites in order of preference.
 */
interface CipherSuites {

    /**
     * The key exchange named "NULL" makes any suite using it unavailable. The second argument
     * names the certificate key type, and it is null for NULL and DH_anon.
     */
    CipherSuite.KeyExchangeType NULL = new CipherSuite.KeyExchangeType("NULL", null);
    CipherSuite.KeyExchangeType RSA = new CipherSuite.KeyExchangeType("RSA", "RSA");
    CipherSuite.KeyExchangeType RSA_EXPORT = new CipherSuite.KeyExchangeType("RSA_EXPORT", "RSA");
    CipherSuite.KeyExchangeType DH_RSA = new CipherSuite.KeyExchangeType("DH_RSA", "RSA");
    CipherSuite.KeyExchangeType DHE_RSA = new CipherSuite.KeyExchangeType("DHE_RSA", "RSA");
    CipherSuite.KeyExchangeType DHE_DSS = new CipherSuite.KeyExchangeType("DHE_DSS", "DSA");
    CipherSuite.KeyExchangeType DH_ANON = new CipherSuite.KeyExchangeType("DH_anon", null);

    /**
     * The arguments are transformation, secret key size, expanded key size and IV size. The IV
     * size also serves as the block size, so it is 8 for the CBC ciphers and 0 for RC4.
     */
    CipherSuite.BulkCipher B_NULL = new CipherSuite.BulkCipher(null, 0, 0, 0);
    /**
     * The 40-bit export ciphers have 5 secret bytes, expanded to 16 for RC4 and to 8 for DES.
     */
    CipherSuite.BulkCipher B_RC4_40 = new CipherSuite.BulkCipher("RC4", 5, 16, 0);
    CipherSuite.BulkCipher B_RC4_128 = new CipherSuite.BulkCipher("RC4", 16, 16, 0);
    CipherSuite.BulkCipher B_DES_40 = new CipherSuite.BulkCipher("DES/CBC/NoPadding", 5, 8, 8);
    CipherSuite.BulkCipher B_DES = new CipherSuite.BulkCipher("DES/CBC/NoPadding", 8, 8, 8);
    CipherSuite.BulkCipher B_3DES = new CipherSuite.BulkCipher("DESede/CBC/NoPadding", 24, 24, 8);

    /**
     * The MAC size chooses the digest in MacAlg.newMac: 16 for MD5, 20 for SHA and 0 for none.
     */
    CipherSuite.MacAlg M_NULL = new CipherSuite.MacAlg("NULL", 0);
    CipherSuite.MacAlg M_MD5 = new CipherSuite.MacAlg("MD5", 16);
    CipherSuite.MacAlg M_SHA = new CipherSuite.MacAlg("SHA", 20);

    /**
     * Registered first, but never available because its key exchange is NULL.
     */
    CipherSuite NULL_SUITE = CipherSuite.add("SSL_NULL_WITH_NULL_NULL", 0x0000, NULL, B_NULL, M_NULL, false);

    /**
     * From here on, the order of declaration is the order of preference.
     */
    CipherSuite SSL_RSA_WITH_RC4_128_MD5 = CipherSuite.add("SSL_RSA_WITH_RC4_128_MD5", 0x0004, RSA, B_RC4_128, M_MD5, false);
    CipherSuite SSL_RSA_WITH_RC4_128_SHA = CipherSuite.add("SSL_RSA_WITH_RC4_128_SHA", 0x0005, RSA, B_RC4_128, M_SHA, false);
    CipherSuite SSL_RSA_WITH_3DES_EDE_CBC_SHA = CipherSuite.add("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A, RSA, B_3DES, M_SHA, false);
    CipherSuite SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = CipherSuite.add("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 0x0016, DHE_RSA, B_3DES, M_SHA, false);
    CipherSuite SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = CipherSuite.add("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 0x0013, DHE_DSS, B_3DES, M_SHA, false);
    CipherSuite SSL_RSA_WITH_DES_CBC_SHA = CipherSuite.add("SSL_RSA_WITH_DES_CBC_SHA", 0x0009, RSA, B_DES, M_SHA, false);
    CipherSuite SSL_DHE_RSA_WITH_DES_CBC_SHA = CipherSuite.add("SSL_DHE_RSA_WITH_DES_CBC_SHA", 0x0015, DHE_RSA, B_DES, M_SHA, false);
    CipherSuite SSL_DHE_DSS_WITH_DES_CBC_SHA = CipherSuite.add("SSL_DHE_DSS_WITH_DES_CBC_SHA", 0x0012, DHE_DSS, B_DES, M_SHA, false);
    CipherSuite SSL_RSA_EXPORT_WITH_RC4_40_MD5 = CipherSuite.add("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 0x0003, RSA_EXPORT, B_RC4_40, M_MD5, true);
    CipherSuite SSL_RSA_EXPORT_WITH_DES40_CBC_SHA = CipherSuite.add("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0008, RSA_EXPORT, B_DES_40, M_SHA, true);
    CipherSuite SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = CipherSuite.add("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0014, DHE_RSA, B_DES_40, M_SHA, true);
    CipherSuite SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = CipherSuite.add("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 0x0011, DHE_DSS, B_DES_40, M_SHA, true);
    /**
     * Available anonymous suites are supported, but getDefault leaves them out of the default
     * list.
     */
    CipherSuite SSL_DH_ANON_WITH_RC4_128_MD5 = CipherSuite.add("SSL_DH_anon_WITH_RC4_128_MD5", 0x0018, DH_ANON, B_RC4_128, M_MD5, false);
    CipherSuite SSL_DH_ANON_WITH_3DES_EDE_CBC_SHA = CipherSuite.add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 0x001B, DH_ANON, B_3DES, M_SHA, false);
    CipherSuite SSL_DH_ANON_WITH_DES_CBC_SHA = CipherSuite.add("SSL_DH_anon_WITH_DES_CBC_SHA", 0x001A, DH_ANON, B_DES, M_SHA, false);
    CipherSuite SSL_DH_ANON_EXPORT_WITH_RC4_40_MD5 = CipherSuite.add("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", 0x0017, DH_ANON, B_RC4_40, M_MD5, true);
    CipherSuite SSL_DH_ANON_EXPORT_WITH_DES40_CBC_SHA = CipherSuite.add("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 0x0019, DH_ANON, B_DES_40, M_SHA, true);
    /**
     * The suites without encryption come last; getDefault excludes them by their B_NULL cipher.
     */
    CipherSuite SSL_RSA_WITH_NULL_SHA = CipherSuite.add("SSL_RSA_WITH_NULL_SHA", 0x0002, RSA, B_NULL, M_SHA, false);
    CipherSuite SSL_RSA_WITH_NULL_MD5 = CipherSuite.add("SSL_RSA_WITH_NULL_MD5", 0x0001, RSA, B_NULL, M_MD5, false);
}
