package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The default JCE provider: CryptoFactory asks it for every cipher, digest,
 * signature, key pair generator and random source.
 */
final class ProviderConfig {

    private static final Provider provider = new BouncyCastleProvider();

    static {
        if (Security.getProvider(provider.getName()) == null) {
            Security.addProvider(provider);
        }
    }

    private ProviderConfig() {
    }

    static String getDefaultProviderName() {
        return provider.getName();
    }

    static Provider getProvider() {
        return provider;
    }

    // No hardware provider is configured: the default provider is the only one.
    static boolean useDefaultProviderOnly() {
        return true;
    }
}
