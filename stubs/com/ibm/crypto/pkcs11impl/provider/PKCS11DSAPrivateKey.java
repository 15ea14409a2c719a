/*
 * Stand-in for a hardware token's DSA private key type. No token is present
 * here: CryptoFactory only tests keys against this type with instanceof.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public interface PKCS11DSAPrivateKey extends PrivateKey {
}
