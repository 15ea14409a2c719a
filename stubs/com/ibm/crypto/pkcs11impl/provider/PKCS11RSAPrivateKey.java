/*
 * Stand-in for a hardware token's RSA private key type. No token is present
 * here: CryptoFactory only tests keys against this type with instanceof.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public interface PKCS11RSAPrivateKey extends PrivateKey {
}
