/*
 * Picks the security provider behind each cipher, signature, message digest, key pair generator
 * and random source the package asks for, and creates the instance from that provider. The general
 * entry points first check a static cache, then the default-provider-only switch in
 * ProviderConfig, then the preferPkcs11 flag fixed at class load and whether a named provider is
 * registered with Security. When the named provider fails, they fall back to the default provider
 * name from ProviderConfig. getCipher and getSignature choose the provider from the private key's
 * type instead. The caches are static and shared by every caller, and diagnostics go to standard
 * output only when the Debug check passes.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated, and all
 * state lives in the static fields.
 */
final class CryptoFactory {
    /**
     * Set once in the static initializer; every diagnostic print checks that it is non-null and
     * that Debug.isOn passes before writing to System.out.
     */
    private static final Debug logger;
    /**
     * The one SecureRandom handed out by createSecureRandom. It stays null until a creation
     * succeeds, and after that it is returned to every later caller whatever algorithm they pass.
     */
    private static SecureRandom secureRandom;
    /**
     * Maps a transformation string to the provider name that last produced a working Cipher for
     * it. Entries are written only by createDefaultCipher and createCipherWithProvider after
     * success, and are read by createCipher.
     */
    private static Hashtable cipherProviders;
    /**
     * Maps an algorithm name to a generator that was created for it; createKeyPairGenerator reuses
     * only that generator's provider, not the object itself.
     */
    private static Hashtable keyPairGenerators;
    /**
     * Both values come from system properties read once at class load, and this class uses them
     * only to compute preferPkcs11.
     */
    static final String javaVendor;
    static final String osName;
    /**
     * True only when the OS name equals one of three listed values and the vendor equals one of
     * two; it never changes afterwards, so later property changes have no effect.
     */
    static final boolean preferPkcs11;
    static final String ALGORITHM_NAME_1 = "";
    static final String ALGORITHM_NAME_2 = "";
    static final String ALGORITHM_NAME_3 = "";
    static final String ALGORITHM_NAME_4 = "";
    static final String ALGORITHM_NAME_5 = "";
    static final String ALGORITHM_NAME_6 = "";
    static final String ALGORITHM_NAME_7 = "";
    static final String ALGORITHM_NAME_8 = "";
    static final String ALGORITHM_NAME_9 = "";
    static final String ALGORITHM_NAME_10 = "";
    static final String ALGORITHM_NAME_11 = "";
    static final String ALGORITHM_NAME_12 = "";

    static {
        logger = Debug.getInstance(decode(""));
        secureRandom = null;
        cipherProviders = new Hashtable();
        keyPairGenerators = new Hashtable();
        javaVendor = System.getProperty(decode("mu\030(:qq\000-{u"));
        osName = System.getProperty(decode("hg@'ujq"));
        preferPkcs11 = (osName.equals(decode("")) || osName.equals(decode("")) || osName.equals(decode(""))) && (javaVendor.equals(decode("")) || javaVendor.equals(decode("")));
    }

    private CryptoFactory() {
    }

    /**
     * Returns a Cipher for the transformation, trying the cache, then the provider chosen by the
     * switches, then the default provider. A cache hit skips all fallback logic.
     */
    static Cipher createCipher(String transformation) throws NoSuchAlgorithmException {
        if (cipherProviders.containsKey(transformation)) {
            try {
                // The cached provider name is used as is; if it now fails, the catch below reports
                // an error and does not fall back.
                Cipher cipher = Cipher.getInstance(transformation, (String) cipherProviders.get(transformation));
                if (logger != null && Debug.isOn(decode(""))) {
                    System.out.println(new StringBuffer().append(decode("")).append(transformation)
                            .append(decode("")).append(cipher.getProvider().getName())
                            .toString());
                }
                return cipher;
            } catch (Exception e) {
                // The cache entry is not removed on failure, so every later call for this
                // transformation fails the same way.
                String message = new StringBuffer().append(decode(""))
                        .append(transformation).append(decode("")).toString();
                System.out.println(message);
                throw new NoSuchAlgorithmException(message);
            }
        }
        // With the default-only switch on, no named provider is even looked up.
        if (ProviderConfig.useDefaultProviderOnly()) {
            return createDefaultCipher(transformation);
        }
        // Each branch first asks Security whether its named provider is registered; if not, the
        // default provider is used directly and its name is cached.
        if (preferPkcs11) {
            if (Security.getProvider(decode("")) == null) {
                return createDefaultCipher(transformation);
            }
            return createCipherWithProvider(transformation, decode(""));
        }
        if (Security.getProvider(decode("")) == null) {
            return createDefaultCipher(transformation);
        }
        return createCipherWithProvider(transformation, decode(""));
    }

    /**
     * Creates the Cipher from the default provider and records that provider name, so the next
     * createCipher call for this transformation takes the cached path.
     */
    private static Cipher createDefaultCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            Cipher cipher = Cipher.getInstance(transformation, ProviderConfig.getDefaultProviderName());
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode("")).append(transformation)
                        .append(decode("")).append(ProviderConfig.getDefaultProviderName()).toString());
            }
            // Caching happens only after getInstance succeeded; a failure throws before this line
            // and leaves the map unchanged.
            cipherProviders.put(transformation, ProviderConfig.getDefaultProviderName());
            return cipher;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decode("")).append(transformation)
                    .append(decode("")).toString());
        }
    }

    /**
     * Tries the given provider and falls back to the default one on any failure, including a
     * failed trial encryption for two specific transformations. Only a provider that passed both
     * steps is cached.
     */
    private static Cipher createCipherWithProvider(String transformation, String provider) throws NoSuchAlgorithmException {
        try {
            Cipher cipher = Cipher.getInstance(transformation, provider);
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode("")).append(transformation)
                        .append(decode("")).append(provider).toString());
            }

            // For these transformations, run a trial encryption to check that the provider really works
            if (transformation.equals(decode("")) || transformation.equals(decode(""))) {
                try {
                    // Fixed 8-byte IV used only for the trial; the trial cipher is configured but
                    // no real data goes through it.
                    byte[] iv = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                    // Side effect: this may create and store the shared secureRandom field if it
                    // is still null.
                    SecureRandom random = createSecureRandom(decode(""));
                    SecretKeySpec keySpec;
                    // The two tested transformations need different key lengths: 8 bytes here, and
                    // 24 bytes (0 to 7 repeated three times) in the other branch.
                    if (transformation.equals(decode(""))) {
                        byte[] keyBytes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                        keySpec = new SecretKeySpec(keyBytes, decode(""));
                    } else {
                        byte[] keyBytes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
                        keySpec = new SecretKeySpec(keyBytes, decode(""));
                    }

                    cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv), random);
                    // Finishes an encryption of zero bytes. Any exception from init or doFinal
                    // sends control to the fallback below, so a provider that accepts the
                    // transformation but cannot run it is not used.
                    cipher.doFinal();
                } catch (Exception e) {
                    if (logger != null && Debug.isOn(decode(""))) {
                        System.out.println(new StringBuffer().append(decode("")).append(transformation)
                                .append(decode("")).append(provider).toString());
                    }

                    // The fallback caches the default provider name, so the provider that failed
                    // the trial is not tried again for this transformation.
                    return createDefaultCipher(transformation);
                }
            }

            cipherProviders.put(transformation, provider);
            return cipher;
        } catch (Exception e) {
            // Covers getInstance failures, such as an unknown transformation or provider, by using
            // the default provider instead.
            return createDefaultCipher(transformation);
        }
    }

    /**
     * Chooses the cipher provider from the private key's type. Keys whose algorithm matches the
     * compared name must be RSA keys; every other key must be a DSA key or one exact class name.
     * Keys from the PKCS11 classes, or of the matched class name, are refused when the
     * default-only switch is on.
     */
    static Cipher getCipher(String transformation, PrivateKey key) throws NoSuchAlgorithmException {
        String algorithm = key.getAlgorithm();

        try {
            String provider;
            Cipher cipher;
            // The match ignores case. A key that reports any other algorithm takes the second
            // branch, even if it implements RSAPrivateKey.
            if (algorithm.equalsIgnoreCase(decode("UG/"))) {
                if (key instanceof PKCS11RSAPrivateKey) {
                    provider = decode("");
                    if (ProviderConfig.useDefaultProviderOnly()) {
                        // Thrown inside the try, so the catch below replaces it with its own
                        // generic message.
                        throw new NoSuchAlgorithmException(decode(""));
                    }
                } else {
                    if (!(key instanceof RSAPrivateKey)) {
                        throw new NoSuchAlgorithmException(new StringBuffer().append(decode("")).append(key).toString());
                    }

                    if (preferPkcs11) {
                        // Exact class-name comparison; a subclass of that key class does not match
                        // and gets the default provider.
                        if (key.getClass().getName().equals(decode(""))) {
                            provider = decode("");
                            if (ProviderConfig.useDefaultProviderOnly()) {
                                throw new NoSuchAlgorithmException(decode(""));
                            }
                        } else {
                            provider = ProviderConfig.getDefaultProviderName();
                        }
                    } else {
                        provider = ProviderConfig.getDefaultProviderName();
                    }
                }
                cipher = Cipher.getInstance(transformation, provider);
            } else {
                if (key instanceof PKCS11DSAPrivateKey) {
                    provider = decode("");
                    if (ProviderConfig.useDefaultProviderOnly()) {
                        throw new NoSuchAlgorithmException(decode(""));
                    }
                } else if (key instanceof DSAPrivateKey) {
                    provider = ProviderConfig.getDefaultProviderName();
                } else {
                    // A key that is neither a DSAPrivateKey nor this exact class is rejected
                    // before any provider is tried.
                    if (!key.getClass().getName().equals(decode(""))) {
                        throw new NoSuchAlgorithmException(new StringBuffer().append(decode("")).append(key).toString());
                    }

                    provider = decode("");
                    if (ProviderConfig.useDefaultProviderOnly()) {
                        throw new NoSuchAlgorithmException(decode(""));
                    }
                }
                cipher = Cipher.getInstance(transformation, provider);
            }

            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(algorithm).append(decode("")).append(provider).toString());
            }

            return cipher;
        } catch (Exception e) {
            // Every failure ends here, including the exceptions thrown above and getInstance
            // errors. The caller gets a new exception naming the transformation, without the
            // original as cause; the original message is printed only in debug mode.
            String message = new StringBuffer().append(decode(""))
                    .append(transformation).append(decode("")).toString();
            if (logger != null && Debug.isOn(decode(""))) {
                if (e.getMessage() != null) {
                    System.out.println(e.getMessage());
                }
                System.out.println(message);
            }

            throw new NoSuchAlgorithmException(message);
        }
    }

    /**
     * Always uses the default provider, with no cache and no fallback. Any failure becomes a
     * NoSuchAlgorithmException that names the algorithm and the default provider.
     */
    static Signature createSignature(String algorithm) throws NoSuchAlgorithmException {
        try {
            Signature signature = Signature.getInstance(algorithm, ProviderConfig.getDefaultProviderName());
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(algorithm).append(decode("")).append(ProviderConfig.getDefaultProviderName()).toString());
            }

            return signature;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decode(""))
                    .append(algorithm).append(decode("")).append(ProviderConfig.getDefaultProviderName()).toString());
        }
    }

    /**
     * Chooses the signature provider from the key's type, using the same rules as getCipher. For
     * example, an RSAPrivateKey that is not a PKCS11 key, with preferPkcs11 false, gets the
     * default provider name, and signatureAlgorithm is then requested from it.
     */
    static Signature getSignature(PrivateKey key, String signatureAlgorithm) throws NoSuchAlgorithmException {
        String algorithm = key.getAlgorithm();

        try {
            String provider;
            if (algorithm.equalsIgnoreCase(decode("UG/"))) {
                if (key instanceof PKCS11RSAPrivateKey) {
                    provider = decode("");
                    if (ProviderConfig.useDefaultProviderOnly()) {
                        throw new NoSuchAlgorithmException(decode(""));
                    }
                } else {
                    if (!(key instanceof RSAPrivateKey)) {
                        throw new NoSuchAlgorithmException(new StringBuffer().append(decode("")).append(key).toString());
                    }

                    if (preferPkcs11) {
                        if (key.getClass().getName().equals(decode(""))) {
                            provider = decode("");
                            if (ProviderConfig.useDefaultProviderOnly()) {
                                throw new NoSuchAlgorithmException(decode(""));
                            }
                        } else {
                            provider = ProviderConfig.getDefaultProviderName();
                        }
                    } else {
                        provider = ProviderConfig.getDefaultProviderName();
                    }
                }
            } else if (key instanceof PKCS11DSAPrivateKey) {
                provider = decode("");
                if (ProviderConfig.useDefaultProviderOnly()) {
                    throw new NoSuchAlgorithmException(decode(""));
                }
            } else if (key instanceof DSAPrivateKey) {
                provider = ProviderConfig.getDefaultProviderName();
            } else {
                if (!key.getClass().getName().equals(decode(""))) {
                    throw new NoSuchAlgorithmException(new StringBuffer().append(decode("")).append(key).toString());
                }

                provider = decode("");
                if (ProviderConfig.useDefaultProviderOnly()) {
                    throw new NoSuchAlgorithmException(decode(""));
                }
            }

            Signature signature = Signature.getInstance(signatureAlgorithm, provider);
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(signatureAlgorithm).append(decode("")).append(provider).toString());
            }

            return signature;
        } catch (Exception e) {
            // The message always names the default provider, even when the failing provider was
            // the one chosen from the key type.
            String message = new StringBuffer().append(decode(""))
                    .append(signatureAlgorithm).append(decode("")).append(ProviderConfig.getDefaultProviderName()).toString();
            if (logger != null && Debug.isOn(decode(""))) {
                if (e.getMessage() != null) {
                    System.out.println(e.getMessage());
                }
                System.out.println(message);
            }

            throw new NoSuchAlgorithmException(message);
        }
    }

    /**
     * Always from the default provider; failures surface as RuntimeException from
     * createMessageDigest.
     */
    static MessageDigest createMd5Digest() {
        return createMessageDigest(decode("JP["), ProviderConfig.getDefaultProviderName());
    }

    /**
     * When preferPkcs11 is false, the default provider is used. When it is true and the named
     * provider is missing, a different digest name is requested from the default provider. When
     * the provider is present but only the default may be used, the call fails outright instead of
     * falling back.
     */
    static MessageDigest createShaDigest() {
        if (preferPkcs11) {
            if (Security.getProvider(decode("")) == null) {
                return createMessageDigest(decode(""), ProviderConfig.getDefaultProviderName());
            }
            if (ProviderConfig.useDefaultProviderOnly()) {
                throw new RuntimeException(decode(""));
            }
            return createMessageDigest(decode(""), decode(""));
        }
        return createMessageDigest(decode("T\\/"), ProviderConfig.getDefaultProviderName());
    }

    /**
     * Turns the two checked lookup exceptions into RuntimeException with the original attached as
     * cause, so the digest factories need no throws clause. Only NoSuchAlgorithmException and
     * NoSuchProviderException are caught here.
     */
    private static MessageDigest createMessageDigest(String algorithm, String provider) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm, provider);
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode("")).append(algorithm)
                        .append(decode("")).append(provider).toString());
            }
            return digest;
        } catch (NoSuchAlgorithmException e) {
            String message = new StringBuffer().append(decode(""))
                    .append(algorithm).append(decode("")).append(provider).toString();
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(message);
            }

            throw new RuntimeException(new StringBuffer().append(decode("")).append(algorithm)
                    .append(decode("")).toString(), e);
        } catch (NoSuchProviderException e) {
            String message = new StringBuffer().append(decode("")).append(provider).toString();
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(message);
            }

            throw new RuntimeException(new StringBuffer().append(decode("")).append(provider).toString(), e);
        }
    }

    /**
     * Returns a key pair generator. The selection order matches createCipher, but a cache hit
     * yields a fresh generator from the cached provider.
     */
    static KeyPairGenerator createKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        if (keyPairGenerators.containsKey(algorithm)) {
            KeyPairGenerator generator = (KeyPairGenerator) keyPairGenerators.get(algorithm);
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(algorithm).append(decode("")).append(generator.getProvider().getName())
                        .toString());
            }
            // A new instance from the same Provider object means an initialize call made by one
            // caller does not carry over to another.
            return KeyPairGenerator.getInstance(algorithm, generator.getProvider());
        }
        if (ProviderConfig.useDefaultProviderOnly()) {
            return createDefaultKeyPairGenerator(algorithm);
        }
        if (preferPkcs11) {
            if (Security.getProvider(decode("")) == null) {
                return createDefaultKeyPairGenerator(algorithm);
            }
            return createKeyPairGeneratorWithProvider(algorithm, decode(""));
        }
        if (Security.getProvider(decode("")) == null) {
            return createDefaultKeyPairGenerator(algorithm);
        }
        return createKeyPairGeneratorWithProvider(algorithm, decode(""));
    }

    private static KeyPairGenerator createDefaultKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, ProviderConfig.getDefaultProviderName());
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(algorithm).append(decode("")).append(ProviderConfig.getDefaultProviderName()).toString());
            }

            // The cached instance is kept only so later calls can read its provider.
            keyPairGenerators.put(algorithm, generator);
            return generator;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(new StringBuffer().append(decode("")).append(algorithm)
                    .append(decode("")).append(ProviderConfig.getDefaultProviderName()).toString());
        }
    }

    private static KeyPairGenerator createKeyPairGeneratorWithProvider(String algorithm, String provider) throws NoSuchAlgorithmException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(algorithm).append(decode("")).append(provider).toString());
            }

            keyPairGenerators.put(algorithm, generator);
            return generator;
        } catch (Exception e) {
            // Any failure with the named provider, such as a missing algorithm or provider, falls
            // back to the default, which throws if it also fails.
            return createDefaultKeyPairGenerator(algorithm);
        }
    }

    /**
     * Creates the shared SecureRandom on the first successful call and returns that same object
     * from then on.
     */
    static SecureRandom createSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        // The algorithm argument is used only in the debug message once an instance exists.
        if (secureRandom != null) {
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(algorithm).append(decode("")).append(secureRandom.getProvider().getName())
                        .toString());
            }
            return secureRandom;
        }
        if (ProviderConfig.useDefaultProviderOnly()) {
            return createDefaultSecureRandom(algorithm);
        }
        if (preferPkcs11) {
            if (Security.getProvider(decode("")) == null) {
                return createDefaultSecureRandom(algorithm);
            }
            return createSecureRandomWithProvider(algorithm, decode(""));
        }
        if (Security.getProvider(decode("")) == null) {
            return createDefaultSecureRandom(algorithm);
        }
        return createSecureRandomWithProvider(algorithm, decode(""));
    }

    private static SecureRandom createSecureRandomWithProvider(String algorithm, String provider) throws NoSuchAlgorithmException {
        try {
            // The shared field is set only when getInstance succeeds; on failure, the catch goes
            // to the default provider.
            secureRandom = SecureRandom.getInstance(algorithm, provider);
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(algorithm).append(decode("")).append(provider).toString());
            }

            return secureRandom;
        } catch (Exception e) {
            return createDefaultSecureRandom(algorithm);
        }
    }

    private static SecureRandom createDefaultSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        try {
            // On success this overwrites the shared field; on failure it stays null, so the next
            // call runs the whole selection again.
            secureRandom = SecureRandom.getInstance(algorithm, ProviderConfig.getDefaultProviderName());
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(new StringBuffer().append(decode(""))
                        .append(algorithm).append(decode("")).append(ProviderConfig.getDefaultProviderName()).toString());
            }

            return secureRandom;
        } catch (Exception e) {
            String message = new StringBuffer().append(decode("")).append(algorithm)
                    .append(decode("")).append(ProviderConfig.getDefaultProviderName()).toString();
            if (logger != null && Debug.isOn(decode(""))) {
                System.out.println(message);
            }

            throw new NoSuchAlgorithmException(message);
        }
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the argument string is not changed.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        // An empty input is returned as the same object, and the loops below never run.
        if (length == 0) return encoded;
        int index = 0;
        int checkBounds;
        // The flag starts set for two or more characters, so the first outer pass only checks the
        // bound. With a single character it starts cleared and that character is transformed at
        // once.
        if (length <= 1) {
            checkBounds = 0;
        } else {
            checkBounds = 1;
        }

        while (true) {
            // The flag alternates: when set, it checks whether every character is done and
            // otherwise clears itself; when cleared, exactly one character is transformed.
            if (checkBounds != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkBounds = 0;
                continue;
            }

            char[] target = chars;
            int position = index;
            while (true) {
                char current = target[position];
                int mask;
                // The mask cycles with period five: indexes 0,1,2,3,4 get 7,20,110,73,20, and
                // index 5 starts again at 7. For example, 'A' (65) at index 0 becomes 65^7 = 70,
                // 'F'. Running the result through again restores it, because XOR with the same
                // mask undoes itself.
                switch (index % 5) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    default:
                        mask = 20;
                        break;
                }

                target[position] = (char) (current ^ mask);
                index++;
                // Length is nonzero here because empty input already returned, so after each
                // character control goes back to the outer loop's bound check.
                if (length != 0) {
                    checkBounds = 1;
                    break;
                }

                target = chars;
                position = length;
            }
        }
    }
}
