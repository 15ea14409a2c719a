/*
 * Models the SSLv3/TLS 1.0 handshake messages as nested subclasses. Each subclass builds its
 * message from local keys, certificates, randoms or handshake hashes, parses it from a
 * HandshakeInputStream, or both. The shared serialize method frames every message as a type byte,
 * a 24-bit length and the body that the subclass writes in send. The header is written before the
 * body, so each getLength must equal exactly the bytes its send writes. The Finished,
 * CertificateVerify and server key exchange messages feed hashes, randoms and key values into
 * MessageDigest or HandshakeSignature objects, and several branch on whether the protocol version
 * is at least TLS 1.0.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

abstract class HandshakeMessage implements CipherSuites
{
  /**
   * Type codes that messageType returns and serialize writes as the first byte of each framed
   * message. Only the codes of the subclasses below are declared here.
   */
  static final byte HELLO_REQUEST = 0;
  
  static final byte CLIENT_HELLO = 1;
  
  static final byte SERVER_HELLO = 2;
  
  static final byte CERTIFICATE = 11;
  
  static final byte SERVER_KEY_EXCHANGE = 12;
  
  static final byte CERTIFICATE_REQUEST = 13;
  
  static final byte SERVER_HELLO_DONE = 14;
  
  static final byte CERTIFICATE_VERIFY = 15;
  
  static final byte CLIENT_KEY_EXCHANGE = 16;
  
  static final byte FINISHED = 20;
  
  /**
   * Wraps one encoded distinguished name as it appears in a certificate request list. The name
   * travels as a vector with a 16-bit length prefix, both when read and when sent.
   */
  static final class DistinguishedName
  {
    byte[] encoded;
    
    /**
     * Reads one 16-bit-length-prefixed name from the stream and keeps its raw bytes without
     * parsing them here.
     */
    DistinguishedName(HandshakeInputStream input)
      throws IOException
    {
      this.encoded = input.readVector16();
    }
    
    DistinguishedName(X500Principal principal)
    {
      this.encoded = principal.getEncoded();
    }
    
    /**
     * Parses the stored bytes only on demand. An IllegalArgumentException from malformed peer data
     * is rethrown as an SSLProtocolException that keeps the original as its cause, so callers see
     * an ordinary handshake IOException.
     */
    X500Principal getPrincipal()
      throws IOException
    {
      try
      {
        return new X500Principal(this.encoded);
      }
      catch (IllegalArgumentException exception)
      {
        throw ((SSLProtocolException)new SSLProtocolException(exception.getMessage()).initCause(exception));
      }
    }
    
    /**
     * Wire size is the 2-byte prefix plus the name. For example, 40 encoded bytes give 42.
     * CertificateRequestMessage subtracts this value while parsing and sums it while sizing and
     * sending.
     */
    int length()
    {
      return 2 + this.encoded.length;
    }
    
    void send(HandshakeOutputStream output)
      throws IOException
    {
      output.writeVector16(this.encoded);
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      X500Principal principal = new X500Principal(this.encoded);
      stream.println(new StringBuffer().append("").append(principal.toString()).append("").toString());
    }
  }
  
  /**
   * Carries the verify data that proves both sides saw the same handshake. The sender builds it
   * from the running hashes and the master secret, and the receiver recomputes it and compares.
   */
  static final class FinishedMessage
    extends HandshakeMessage
  {
    /**
     * Selects which side's label or sender bytes go into computeVerifyData. Any other value makes
     * that method throw.
     */
    static final int CLIENT = 1;
    
    static final int SERVER = 2;
    
    /**
     * Sender bytes hashed ahead of the pads in the pre-TLS computation. Only that branch uses
     * these two arrays.
     */
    private static final byte[] SSL_CLIENT = { 0x43, 0x4C, 0x4E, 0x54 };
    
    private static final byte[] SSL_SERVER = { 0x53, 0x52, 0x56, 0x52 };
    
    private byte[] verifyData;
    
    int messageType()
    {
      return FINISHED;
    }
    
    /**
     * Computes the verify data at construction. The digests from hashes are completed in the
     * process, so this belongs after every earlier message has been hashed.
     */
    FinishedMessage(ProtocolVersion version, HandshakeHashes hashes, int sender, byte[] masterSecret)
    {
      this.verifyData = computeVerifyData(version, hashes, sender, masterSecret);
    }
    
    /**
     * Verify data has a fixed size by version: 12 bytes from TLS 1.0 on, 36 bytes before. No
     * length prefix appears on the wire, so the version decides how much is read.
     */
    FinishedMessage(ProtocolVersion version, HandshakeInputStream input)
      throws IOException
    {
      this.verifyData = new byte[version.version >= ProtocolVersion.TLS10.version ? 12 : 36];
      input.read(this.verifyData);
    }
    
    /**
     * Recomputes the expected value from the local hashes with the peer's sender constant and
     * reports whether every byte matches. Arrays of different lengths compare unequal.
     */
    boolean verify(ProtocolVersion version, HandshakeHashes hashes, int sender, byte[] masterSecret)
    {
      byte[] expected = computeVerifyData(version, hashes, sender, masterSecret);
      return Arrays.equals(expected, this.verifyData);
    }
    
    /**
     * Picks the per-side label or sender bytes, then produces either a 12-byte PRF output or a
     * 36-byte MD5-plus-SHA-1 result. Which one depends only on whether the version reaches TLS
     * 1.0.
     */
    private static byte[] computeVerifyData(ProtocolVersion version, HandshakeHashes hashes, int sender, byte[] masterSecret)
    {
      byte[] sslSender;
      byte[] tlsLabel;
      if (sender == CLIENT)
      {
        sslSender = SSL_CLIENT;
        tlsLabel = PrfFunctions.CLIENT_FINISHED_LABEL;
      }
      else if (sender == SERVER)
      {
        sslSender = SSL_SERVER;
        tlsLabel = PrfFunctions.SERVER_FINISHED_LABEL;
      }
      else
      {
        // Reached only for a sender value other than CLIENT or SERVER; no message is built in that
        // case.
        throw new RuntimeException(decode("") + sender);
      }
      MessageDigest md5 = hashes.getMd5();
      MessageDigest sha = hashes.getSha1();
      byte[] result;
      // From TLS 1.0 on, the finished MD5 and SHA-1 hashes serve as seed input to the PRF, keyed
      // by the master secret and the side's label. The result buffer is sized to 12 bytes.
      if (version.version >= ProtocolVersion.TLS10.version)
      {
        result = new byte[12];
        PrfFunctions.compute(md5, sha, masterSecret, tlsLabel, md5.digest(), sha.digest(), result);
        return result;
      }
      // Before TLS 1.0, each digest first absorbs the sender bytes and the secret-and-pad rounds,
      // and only then is finished.
      updateDigest(md5, sslSender, SslConstants.MD5_PAD1, SslConstants.MD5_PAD2, masterSecret);
      updateDigest(sha, sslSender, SslConstants.SHA_PAD1, SslConstants.SHA_PAD2, masterSecret);
      // The layout is 16 bytes of MD5 at offsets 0 to 15, followed by 20 bytes of SHA-1 at offsets
      // 16 to 35. This gives the 36 bytes the reading constructor expects.
      result = new byte[36];
      try
      {
        md5.digest(result, 0, 16);
        sha.digest(result, 16, 20);
        return result;
      }
      catch (DigestException exception)
      {
        // DigestException from the buffer-writing digest calls is rethrown unchecked, so callers
        // need not declare it.
        throw new RuntimeException(decode(""), exception);
      }
    }
    
    /**
     * Prefixes the sender bytes and then reuses the pad rounds of CertificateVerifyMessage. The
     * digest is left unfinished for computeVerifyData to complete.
     */
    private static void updateDigest(MessageDigest digest, byte[] sslSender, byte[] pad1, byte[] pad2, byte[] masterSecret)
    {
      digest.update(sslSender);
      HandshakeMessage.CertificateVerifyMessage.updateDigest(digest, pad1, pad2, masterSecret);
    }
    
    /**
     * The body is the bare verify data, 12 or 36 bytes, with no length prefix.
     */
    int getLength()
    {
      return this.verifyData.length;
    }
    
    void send(HandshakeOutputStream output)
      throws IOException
    {
      output.write(this.verifyData);
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(decode(""));
      // The verify bytes are dumped only when the shared debug instance exists and its option is
      // on. The heading line is printed either way.
      if ((HandshakeMessage.DEBUG_LOG != null) && (Debug.isOn(decode(""))))
      {
        Debug.printHex(stream, decode(""), this.verifyData);
        stream.println(decode(""));
      }
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // Each character is XORed with one of five fixed values chosen by its position modulo 5, so
      // positions 0, 5, 10 share a value. Applying the same transform twice returns the input.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 78; break;
        case 1: 
          key = 20; break;
        case 2: 
          key = 102; break;
        case 3: 
          key = 24; break;
        default: 
          key = 100;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Holds the client's signature over the handshake hashes. The first constructor signs with a
   * private key, and the second reads a signature for one of the verify methods to check.
   */
  static final class CertificateVerifyMessage
    extends HandshakeMessage
  {
    private byte[] signature;
    
    int messageType()
    {
      return CERTIFICATE_VERIFY;
    }
    
    /**
     * The signature engine is chosen from the private key's algorithm and the version. The engine
     * is then initialised for signing and fed the hashes before sign produces the bytes.
     */
    CertificateVerifyMessage(ProtocolVersion version, HandshakeHashes hashes, PrivateKey privateKey, byte[] masterSecret, SecureRandom secureRandom)
      throws GeneralSecurityException
    {
      String algorithm = privateKey.getAlgorithm();
      HandshakeSignature engine = getSignature(version, algorithm, privateKey);
      engine.initSign(privateKey, secureRandom);
      updateSignature(engine, version, hashes, algorithm, masterSecret);
      this.signature = engine.sign();
    }
    
    /**
     * Reads the 16-bit-length-prefixed signature. Verification happens later, once the caller has
     * the peer's public key and the matching hashes.
     */
    CertificateVerifyMessage(HandshakeInputStream input)
      throws IOException
    {
      this.signature = input.readVector16();
    }
    
    /**
     * Mirrors the signing path with the public key's algorithm. It returns false rather than
     * throwing on a mismatched signature, unless the engine itself throws.
     */
    boolean verify(ProtocolVersion version, HandshakeHashes hashes, PublicKey publicKey, byte[] masterSecret)
      throws GeneralSecurityException
    {
      String algorithm = publicKey.getAlgorithm();
      HandshakeSignature engine = getSignature(version, algorithm);
      engine.initVerify(publicKey);
      updateSignature(engine, version, hashes, algorithm, masterSecret);
      return engine.verify(this.signature);
    }
    
    /**
     * Same check as the other verify, but with MD5 and SHA-1 digests supplied directly instead of
     * taken from a HandshakeHashes. The caller thus controls which hash state is verified.
     */
    boolean verify(ProtocolVersion version, MessageDigest md5, MessageDigest sha, PublicKey publicKey, byte[] masterSecret)
      throws GeneralSecurityException
    {
      String algorithm = publicKey.getAlgorithm();
      HandshakeSignature engine = getSignature(version, algorithm);
      engine.initVerify(publicKey);
      updateSignature(engine, version, md5, sha, algorithm, masterSecret);
      return engine.verify(this.signature);
    }
    
    /**
     * Maps the key algorithm to a signature engine. One algorithm gets a single engine for every
     * version; the other gets different engines below and from TLS 1.0 on. Any other algorithm is
     * rejected.
     */
    private static HandshakeSignature getSignature(ProtocolVersion version, String algorithm)
      throws GeneralSecurityException
    {
      if (algorithm.equals(decode("\011\027N")))
      {
        return new HandshakeSignature(decode("\025\013Ax^20goz\032"));
      }
      if (algorithm.equals(decode("\037\027N")))
      {
        if (version.version >= ProtocolVersion.TLS10.version) {
          return new HandshakeSignature(decode("\025\013Ax^20gyz\032"));
        }
        return new HandshakeSignature(decode("\010\014N\014^20gyz\032"));
      }
      // An unsupported key algorithm ends in SignatureException with the algorithm name appended,
      // so no unsigned message is produced.
      throw new SignatureException(new StringBuffer().append(decode("")).append(algorithm).toString());
    }
    
    /**
     * Same mapping as the verifying overload, but the engine is built with the private key as
     * well.
     */
    private static HandshakeSignature getSignature(ProtocolVersion version, String algorithm, PrivateKey privateKey)
      throws GeneralSecurityException
    {
      if (algorithm.equals(decode("\011\027N")))
      {
        return new HandshakeSignature(privateKey, decode("\025\013Ax^20goz\032"));
      }
      if (algorithm.equals(decode("\037\027N")))
      {
        if (version.version >= ProtocolVersion.TLS10.version) {
          return new HandshakeSignature(privateKey, decode("\025\013Ax^20gyz\032"));
        }
        return new HandshakeSignature(privateKey, decode("\010\014N\014^20gyz\032"));
      }
      throw new SignatureException(new StringBuffer().append(decode("")).append(algorithm).toString());
    }
    
    /**
     * Feeds the engine according to algorithm and version. The first algorithm hands both digests
     * over through setDigests; the other feeds a SHA-1 result as signature input.
     */
    private static void updateSignature(HandshakeSignature engine, ProtocolVersion version, HandshakeHashes hashes, String algorithm, byte[] masterSecret)
      throws SignatureException
    {
      MessageDigest md5 = hashes.getMd5();
      MessageDigest sha = hashes.getSha1();
      boolean isTls = version.version >= ProtocolVersion.TLS10.version;
      // For this algorithm under pre-TLS versions, both digests first take the secret-and-pad
      // rounds. From TLS 1.0 on, the bare handshake digests are handed over unchanged.
      if (algorithm.equals(decode("\011\027N")))
      {
        if (!isTls)
        {
          updateDigest(md5, SslConstants.MD5_PAD1, SslConstants.MD5_PAD2, masterSecret);
          updateDigest(sha, SslConstants.SHA_PAD1, SslConstants.SHA_PAD2, masterSecret);
        }
        engine.setDigests(md5, sha);
      }
      else if (isTls)
      {
        // For the other algorithm from TLS 1.0 on, only the completed SHA-1 of the handshake goes
        // into the engine; MD5 is not used.
        engine.update(sha.digest());
      }
      else
      {
        // Before TLS 1.0, the inner SHA-1 covers handshake data, secret and first pad. The engine
        // then takes secret, second pad and that inner hash, so the outer SHA-1 round happens in
        // the engine rather than in the digest.
        sha.update(masterSecret);
        sha.update(SslConstants.SHA_PAD1);
        byte[] innerHash = sha.digest();
        engine.update(masterSecret);
        engine.update(SslConstants.SHA_PAD2);
        engine.update(innerHash);
      }
    }
    
    /**
     * Identical steps to the overload above, with the two digests passed in rather than taken from
     * a HandshakeHashes.
     */
    private static void updateSignature(HandshakeSignature engine, ProtocolVersion version, MessageDigest md5, MessageDigest sha, String algorithm, byte[] masterSecret)
      throws SignatureException
    {
      boolean isTls = version.version >= ProtocolVersion.TLS10.version;
      if (algorithm.equals(decode("\011\027N")))
      {
        if (!isTls)
        {
          updateDigest(md5, SslConstants.MD5_PAD1, SslConstants.MD5_PAD2, masterSecret);
          updateDigest(sha, SslConstants.SHA_PAD1, SslConstants.SHA_PAD2, masterSecret);
        }
        engine.setDigests(md5, sha);
      }
      else if (isTls)
      {
        engine.update(sha.digest());
      }
      else
      {
        sha.update(masterSecret);
        sha.update(SslConstants.SHA_PAD1);
        byte[] innerHash = sha.digest();
        engine.update(masterSecret);
        engine.update(SslConstants.SHA_PAD2);
        engine.update(innerHash);
      }
    }
    
    // SSLv3 style: hash(secret + pad1), then feed secret + pad2 + inner hash back into the digest
    static void updateDigest(MessageDigest digest, byte[] pad1, byte[] pad2, byte[] masterSecret)
    {
      // Completing the digest after secret and first pad yields the inner hash and resets the
      // digest. The second round then feeds secret, second pad and inner hash but does not finish,
      // so the caller completes the outer hash.
      digest.update(masterSecret);
      digest.update(pad1);
      byte[] innerHash = digest.digest();
      digest.update(masterSecret);
      digest.update(pad2);
      digest.update(innerHash);
    }
    
    /**
     * Two bytes of length prefix plus the signature bytes, matching writeVector16 in send.
     */
    int getLength()
    {
      return 2 + this.signature.length;
    }
    
    void send(HandshakeOutputStream output)
      throws IOException
    {
      output.writeVector16(this.signature);
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(decode(""));
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // Same five-position XOR transform as the other decode helpers, with this class's own five
      // values.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 91; break;
        case 1: 
          key = 68; break;
        case 2: 
          key = 15; break;
        case 3: 
          key = 61; break;
        default: 
          key = 41;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Signals the end of the server's hello messages. It has an empty body, so both constructors and
   * send do no I/O.
   */
  static final class ServerHelloDoneMessage
    extends HandshakeMessage
  {
    int messageType()
    {
      return SERVER_HELLO_DONE;
    }
    
    ServerHelloDoneMessage() {}
    
    ServerHelloDoneMessage(HandshakeInputStream input) {}
    
    /**
     * An empty body gives a framed message of just the type byte and a zero 24-bit length.
     */
    int getLength()
    {
      return 0;
    }
    
    void send(HandshakeOutputStream output)
      throws IOException
    {}
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(decode(""));
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // Position-modulo-5 XOR transform; running it twice on a string gives back the original.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 12; break;
        case 1: 
          key = 17; break;
        case 2: 
          key = 79; break;
        case 3: 
          key = 73; break;
        default: 
          key = 54;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Asks the client for a certificate. It lists acceptable certificate types and the distinguished
   * names of acceptable authorities.
   */
  static final class CertificateRequestMessage
    extends HandshakeMessage
  {
    /**
     * Certificate type codes. Only RSA_SIGN and DSS_SIGN are ever placed in types by this class;
     * the rest serve print when they arrive from a peer.
     */
    static final int RSA_SIGN = 1;
    
    static final int DSS_SIGN = 2;
    
    static final int RSA_FIXED_DH = 3;
    
    static final int DSS_FIXED_DH = 4;
    
    static final int RSA_EPHEMERAL_DH = 5;
    
    static final int DSS_EPHEMERAL_DH = 6;
    
    /**
     * Shared constant arrays for the types field. They are assigned by reference, so they must not
     * be altered through types.
     */
    private static final byte[] TYPES_RSA_DSS = { RSA_SIGN, DSS_SIGN };
    
    private static final byte[] TYPES_DSS = { DSS_SIGN };
    
    private static final byte[] TYPES_RSA = { RSA_SIGN };
    
    byte[] types;
    
    DistinguishedName[] authorities;
    
    int messageType()
    {
      return CERTIFICATE_REQUEST;
    }
    
    /**
     * Takes each given certificate's subject as an acceptable authority, in array order. An empty
     * array produces an empty authority list.
     */
    CertificateRequestMessage(X509Certificate[] certificates, CipherSuite.KeyExchangeType keyExchange)
      throws IOException
    {
      this.authorities = new DistinguishedName[certificates.length];
      for (int index = 0; index < certificates.length; index++)
      {
        X500Principal subject = certificates[index].getSubjectX500Principal();
        this.authorities[index] = new DistinguishedName(subject);
      }
      // RSA and RSA_EXPORT key exchanges accept both signing types, DH_RSA accepts only RSA_SIGN,
      // and every other exchange falls back to DSS_SIGN only.
      if ((keyExchange == CipherSuites.RSA) || (keyExchange == CipherSuites.RSA_EXPORT)) {
        this.types = TYPES_RSA_DSS;
      } else if (keyExchange == CipherSuites.DH_RSA) {
        this.types = TYPES_RSA;
      } else {
        this.types = TYPES_DSS;
      }
    }
    
    CertificateRequestMessage(HandshakeInputStream input)
      throws IOException
    {
      this.types = input.readVector8();
      // A 16-bit total byte count of the authority list follows the types. Names are read until
      // fewer than 3 bytes remain, which is the smallest entry: a 2-byte prefix and at least one
      // name byte.
      int remaining = input.readUint16();
      ArrayList list = new ArrayList();
      while (remaining >= 3)
      {
        DistinguishedName name = new DistinguishedName(input);
        remaining -= name.length();
        list.add(name);
      }
      // A count that names split across badly leaves a non-zero remainder, for example 2 spare
      // bytes or a negative overshoot, and is rejected as a protocol error.
      if (remaining != 0) {
        throw new SSLProtocolException(decode(""));
      }
      this.authorities = ((DistinguishedName[])list.toArray(new DistinguishedName[list.size()]));
    }
    
    /**
     * Converts every stored name. The first malformed one ends the call with SSLProtocolException,
     * and no partial array is returned.
     */
    X500Principal[] getAuthorities()
      throws IOException
    {
      X500Principal[] principals = new X500Principal[this.authorities.length];
      for (int index = 0; index < this.authorities.length; index++) {
        principals[index] = this.authorities[index].getPrincipal();
      }
      return principals;
    }
    
    /**
     * One byte for the types length, the types, two bytes for the authority-list length, and each
     * name's prefixed size. For example, two types and one 50-byte name give 1+2+2+52 = 57.
     */
    int getLength()
    {
      int length = 1 + this.types.length + 2;
      for (int index = 0; index < this.authorities.length; index++) {
        length += this.authorities[index].length();
      }
      return length;
    }
    
    /**
     * The authority-list length must be summed before any name is written, since it precedes them
     * on the wire.
     */
    void send(HandshakeOutputStream output)
      throws IOException
    {
      int authoritiesLength = 0;
      for (int index = 0; index < this.authorities.length; index++) {
        authoritiesLength += this.authorities[index].length();
      }
      output.writeVector8(this.types);
      output.writeUint16(authoritiesLength);
      for (int index = 0; index < this.authorities.length; index++) {
        this.authorities[index].send(output);
      }
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(decode(""));
      if ((HandshakeMessage.DEBUG_LOG != null) && (Debug.isOn(decode(""))))
      {
        stream.print(decode(""));
        for (int index = 0; index < this.types.length; index++)
        {
          // Unknown type codes are printed with their numeric value rather than dropped. A
          // separator goes between entries but not after the last.
          switch (this.types[index])
          {
          case RSA_SIGN: 
            stream.print(decode("")); break;
          case DSS_SIGN: 
            stream.print(decode("")); break;
          case RSA_FIXED_DH: 
            stream.print(decode("")); break;
          case DSS_FIXED_DH: 
            stream.print(decode("")); break;
          case RSA_EPHEMERAL_DH: 
            stream.print(decode("")); break;
          case DSS_EPHEMERAL_DH: 
            stream.print(decode("")); break;
          default: 
            stream.print(new StringBuffer().append(decode("")).append(this.types[index]).toString());
          }
          if (index != this.types.length - 1) {
            stream.print(decode(""));
          }
        }
        stream.println();
        stream.println(decode(""));
        for (int index = 0; index < this.authorities.length; index++) {
          this.authorities[index].print(stream);
        }
      }
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // Decodes with this class's five XOR values cycling by character position.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 27; break;
        case 1: 
          key = 83; break;
        case 2: 
          key = 116; break;
        case 3: 
          key = 14; break;
        default: 
          key = 18;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Server key exchange for ephemeral Diffie-Hellman, carrying p, g and the public value y as
   * unsigned big-endian bytes. It can carry a signature over the randoms and those values, either
   * created locally or checked on receipt.
   */
  static final class DHServerKeyExchangeMessage
    extends KeyExchangeMessage
  {
    /**
     * Magnitude bytes with no sign byte; the getters rebuild positive BigIntegers from them.
     */
    private byte[] p;
    
    private byte[] g;
    
    private byte[] y;
    
    /**
     * Null for the unsigned variants and for parsed messages. When null, getLength and send leave
     * out the signature vector entirely.
     */
    private byte[] signature;
    
    /**
     * Set only by the parsing constructors, from the caller's argument; the building constructors
     * leave it false.
     */
    private boolean exportable;
    
    public BigInteger getP()
    {
      return new BigInteger(1, this.p);
    }
    
    public BigInteger getG()
    {
      return new BigInteger(1, this.g);
    }
    
    public BigInteger getY()
    {
      return new BigInteger(1, this.y);
    }
    
    public boolean isExportable()
    {
      return this.exportable;
    }
    
    /**
     * The signed data is client random, server random, then p, g and y, each preceded by a
     * big-endian 16-bit length. A 128-byte p, for example, adds 0x00 and 0x80 before its bytes,
     * which matches the vector encoding on the wire.
     */
    private void updateSignature(HandshakeSignature engine, byte[] clientRandom, byte[] serverRandom)
      throws SignatureException
    {
      engine.update(clientRandom);
      engine.update(serverRandom);
      int length = this.p.length;
      engine.update((byte)(length >> 8));
      engine.update((byte)(length & 0xFF));
      engine.update(this.p);
      length = this.g.length;
      engine.update((byte)(length >> 8));
      engine.update((byte)(length & 0xFF));
      engine.update(this.g);
      length = this.y.length;
      engine.update((byte)(length >> 8));
      engine.update((byte)(length & 0xFF));
      engine.update(this.y);
    }
    
    /**
     * Builds an unsigned message, for key exchanges whose parameters are not signed.
     */
    DHServerKeyExchangeMessage(DHParams params)
    {
      setValues(params);
      this.signature = null;
    }
    
    /**
     * The signature algorithm is chosen by comparing the private key's algorithm name, ignoring
     * case. The values are set first because updateSignature reads p, g and y.
     */
    DHServerKeyExchangeMessage(DHParams params, PrivateKey privateKey, byte[] clientRandom, byte[] serverRandom, SecureRandom secureRandom)
      throws GeneralSecurityException
    {
      setValues(params);
      HandshakeSignature engine;
      if (privateKey.getAlgorithm().equalsIgnoreCase(decode("h\016\\"))) {
        engine = new HandshakeSignature(privateKey, decode("t\022SIHS)u^l{"));
      } else {
        engine = new HandshakeSignature(privateKey, decode("i\025\\=HS)uHl{"));
      }
      engine.initSign(privateKey, secureRandom);
      updateSignature(engine, clientRandom, serverRandom);
      this.signature = engine.sign();
    }
    
    /**
     * Stripping BigInteger's sign byte keeps the wire vectors and the signed data in the same
     * unsigned form.
     */
    private void setValues(DHParams params)
    {
      this.p = HandshakeMessage.toUnsignedBytes(params.getP());
      this.g = HandshakeMessage.toUnsignedBytes(params.getG());
      this.y = HandshakeMessage.toUnsignedBytes(params.getY());
    }
    
    /**
     * Reads the three values only and accepts them unsigned; nothing is verified here.
     */
    DHServerKeyExchangeMessage(HandshakeInputStream input, boolean exportable)
      throws IOException
    {
      this.p = input.readVector16();
      this.g = input.readVector16();
      this.y = input.readVector16();
      this.signature = null;
      this.exportable = exportable;
    }
    
    /**
     * Reads the values and the signature, then verifies at once. The message is constructed only
     * when the signature checks out against the given key and randoms.
     */
    DHServerKeyExchangeMessage(HandshakeInputStream input, PublicKey publicKey, byte[] clientRandom, byte[] serverRandom, int messageSize, boolean exportable)
      throws IOException, GeneralSecurityException
    {
      this.p = input.readVector16();
      this.g = input.readVector16();
      this.y = input.readVector16();
      this.exportable = exportable;
      byte[] receivedSignature = input.readVector16();
      HandshakeSignature engine;
      // The verifying engine follows the public key's type: DSA keys get one algorithm, RSA keys
      // the other. Any other key type is refused before any verification.
      if ((publicKey instanceof DSAPublicKey)) {
        engine = new HandshakeSignature(decode("i\025\\=HS)uHl{"));
      } else if ((publicKey instanceof RSAPublicKey)) {
        engine = new HandshakeSignature(decode("t\022SIHS)u^l{"));
      } else {
        throw new SSLKeyException(decode(""));
      }
      engine.initVerify(publicKey);
      updateSignature(engine, clientRandom, serverRandom);
      // A failed check ends construction with SSLKeyException, so callers never hold an unverified
      // signed message from this path.
      if (!engine.verify(receivedSignature)) {
        throw new SSLKeyException(decode(""));
      }
    }
    
    /**
     * Six bytes cover the three 16-bit prefixes for p, g and y. The signature and its prefix count
     * only when a signature is held.
     */
    int getLength()
    {
      int length = 6 + this.p.length + this.g.length + this.y.length;
      if (this.signature != null)
      {
        length += this.signature.length;
        length += 2;
      }
      return length;
    }
    
    /**
     * The field order matches parsing: p, g, y, then the optional signature vector.
     */
    void send(HandshakeOutputStream output)
      throws IOException
    {
      output.writeVector16(this.p);
      output.writeVector16(this.g);
      output.writeVector16(this.y);
      if (this.signature != null) {
        output.writeVector16(this.signature);
      }
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(decode(""));
      if ((HandshakeMessage.DEBUG_LOG != null) && (Debug.isOn(decode(""))))
      {
        Debug.printHex(stream, decode(""), this.p);
        Debug.printHex(stream, decode(""), this.g);
        Debug.printHex(stream, decode(""), this.y);
        if (this.signature == null) {
          stream.println(decode(""));
        } else {
          stream.println(decode(""));
        }
      }
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // Five XOR values applied by position modulo 5.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 58; break;
        case 1: 
          key = 93; break;
        case 2: 
          key = 29; break;
        case 3: 
          key = 12; break;
        default: 
          key = 63;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Server key exchange carrying a temporary RSA public key as modulus and exponent, with a
   * signature over the randoms and those values.
   */
  static final class RSAServerKeyExchangeMessage
    extends HandshakeMessage.KeyExchangeMessage
  {
    private byte[] modulus;
    
    private byte[] exponent;
    
    /**
     * The engine is kept as a field so that parsing can choose it from the certificate key and
     * verify can later reuse it.
     */
    private HandshakeSignature signer;
    
    private byte[] signature;
    
    /**
     * The signed data is client random, server random, modulus and exponent, each value preceded
     * by a big-endian 16-bit length. This is the same layout the DH variant uses.
     */
    private void updateSignature(byte[] clientRandom, byte[] serverRandom)
      throws SignatureException
    {
      this.signer.update(clientRandom);
      this.signer.update(serverRandom);
      int length = this.modulus.length;
      this.signer.update((byte)(length >> 8));
      this.signer.update((byte)(length & 0xFF));
      this.signer.update(this.modulus);
      length = this.exponent.length;
      this.signer.update((byte)(length >> 8));
      this.signer.update((byte)(length & 0xFF));
      this.signer.update(this.exponent);
    }
    
    /**
     * Only RSA public keys are accepted here, because of the cast. The signing algorithm follows
     * the private key's algorithm name, compared without case.
     */
    RSAServerKeyExchangeMessage(PublicKey publicKey, PrivateKey privateKey, HandshakeRandom clientRandom, HandshakeRandom serverRandom, SecureRandom secureRandom)
      throws GeneralSecurityException
    {
      RSAPublicKey rsaKey = (RSAPublicKey)publicKey;
      this.modulus = HandshakeMessage.toUnsignedBytes(rsaKey.getModulus());
      this.exponent = HandshakeMessage.toUnsignedBytes(rsaKey.getPublicExponent());
      if (privateKey.getAlgorithm().equalsIgnoreCase(decode("r:P"))) {
        this.signer = new HandshakeSignature(privateKey, decode("n&_*\037I\035y=;a"));
      } else {
        this.signer = new HandshakeSignature(privateKey, decode("s!P^\037I\035y+;a"));
      }
      this.signer.initSign(privateKey, secureRandom);
      updateSignature(clientRandom.bytes, serverRandom.bytes);
      this.signature = this.signer.sign();
    }
    
    /**
     * The engine type comes from the key class: DSA keys get one algorithm and any other key the
     * other. Reading stores the signature without checking it; verify must be called afterwards.
     */
    RSAServerKeyExchangeMessage(HandshakeInputStream input, PublicKey publicKey, int messageSize)
      throws IOException, NoSuchAlgorithmException
    {
      if ((publicKey instanceof DSAPublicKey)) {
        this.signer = new HandshakeSignature(decode("s!P^\037I\035y+;a"));
      } else {
        this.signer = new HandshakeSignature(decode("n&_*\037I\035y=;a"));
      }
      this.modulus = input.readVector16();
      this.exponent = input.readVector16();
      this.signature = input.readVector16();
    }
    
    /**
     * Rebuilds the temporary key from the unsigned values through the configured provider. Any
     * failure becomes an unchecked RuntimeException.
     */
    PublicKey getPublicKey()
    {
      try
      {
        KeyFactory keyFactory = KeyFactory.getInstance(decode("r:P"), ProviderConfig.getProvider());
        return keyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(1, this.modulus), new BigInteger(1, this.exponent)));
      }
      catch (Exception exception)
      {
        throw new RuntimeException(exception);
      }
    }
    
    /**
     * Initialises the stored engine for verifying, feeds it the same data as signing used, and
     * reports whether the signature matches.
     */
    boolean verify(PublicKey publicKey, HandshakeRandom clientRandom, HandshakeRandom serverRandom)
      throws GeneralSecurityException
    {
      this.signer.initVerify(publicKey);
      updateSignature(clientRandom.bytes, serverRandom.bytes);
      return this.signer.verify(this.signature);
    }
    
    /**
     * Six bytes cover the 16-bit prefixes of modulus, exponent and signature, plus their contents.
     */
    int getLength()
    {
      return 6 + this.modulus.length + this.exponent.length + this.signature.length;
    }
    
    void send(HandshakeOutputStream output)
      throws IOException
    {
      output.writeVector16(this.modulus);
      output.writeVector16(this.exponent);
      output.writeVector16(this.signature);
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(decode(""));
      if ((HandshakeMessage.DEBUG_LOG != null) && (Debug.isOn(decode(""))))
      {
        Debug.printHex(stream, decode(""), this.modulus);
        Debug.printHex(stream, decode(""), this.exponent);
      }
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // Character-position XOR decode with five cycling values.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 32; break;
        case 1: 
          key = 105; break;
        case 2: 
          key = 17; break;
        case 3: 
          key = 111; break;
        default: 
          key = 104;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Shared base of both server key exchange forms, fixing their message type. The subclasses
   * differ only in body layout and signing.
   */
  static abstract class KeyExchangeMessage
    extends HandshakeMessage
  {
    int messageType()
    {
      return SERVER_KEY_EXCHANGE;
    }
  }
  
  /**
   * Carries a certificate chain, each certificate DER-encoded with a 24-bit length, inside a list
   * that has its own 24-bit total length.
   */
  static final class CertificateMessage
    extends HandshakeMessage
  {
    private X509Certificate[] chain;
    
    int messageType()
    {
      return CERTIFICATE;
    }
    
    /**
     * Keeps the caller's array itself, so later changes to it change what is sent.
     */
    CertificateMessage(X509Certificate[] chain)
    {
      this.chain = chain;
    }
    
    CertificateMessage(HandshakeInputStream input)
      throws IOException
    {
      // The outer count includes each certificate's 3-byte prefix. Reading stops once it reaches
      // zero or below; an empty list gives an empty chain.
      int remaining = input.readUint24();
      Vector certificates = new Vector(3);
      while (remaining > 0)
      {
        int certificateLength = input.readUint24();
        byte[] encoded = new byte[certificateLength];
        // Subtracting 3 plus the certificate length, for example 3+1000 for a 1000-byte
        // certificate, keeps the remaining count in step with the bytes consumed.
        remaining -= 3 + certificateLength;
        int offset = 0;
        // A single read may return fewer bytes, so reading repeats until the certificate is
        // complete. End of stream is a protocol error.
        while (offset != certificateLength)
        {
          int read = input.read(encoded, offset, certificateLength - offset);
          if (read < 0) {
            throw new SSLProtocolException(decode(""));
          }
          offset += read;
        }
        try
        {
          // Each certificate is parsed as soon as it is read. A parse failure becomes
          // SSLProtocolException and abandons the whole chain.
          CertificateFactory certificateFactory = CertificateFactory.getInstance(decode("';\013\012o"));
          certificates.addElement(certificateFactory.generateCertificate(new ByteArrayInputStream(encoded)));
        }
        catch (CertificateException exception)
        {
          throw ((SSLProtocolException)new SSLProtocolException(exception.getMessage()).initCause(exception));
        }
      }
      // Copies the parsed certificates into a typed array in wire order.
      this.chain = new X509Certificate[certificates.size()];
      for (int index = 0; index < this.chain.length; index++) {
        this.chain[index] = ((X509Certificate)certificates.elementAt(index));
      }
    }
    
    int getLength()
    {
      int length = 0;
      try
      {
        // Three bytes for the outer length plus 3+encoded length per certificate. Certificates of
        // 1000 and 800 bytes, for example, total 3+1003+803 = 1809.
        int index = this.chain.length - 1;
        length += 3;
        for (; index >= 0; index--) {
          length += 3 + this.chain[index].getEncoded().length;
        }
      }
      catch (CertificateException exception) {}
      return length;
    }
    
    void send(HandshakeOutputStream output)
      throws IOException
    {
      try
      {
        // The outer length excludes its own 3 bytes; in the example above it is 1806.
        output.writeUint24(getLength() - 3);
        for (int index = 0; index < this.chain.length; index++) {
          output.writeVector24(this.chain[index].getEncoded());
        }
      }
      catch (CertificateException exception)
      {
        throw ((SSLProtocolException)new SSLProtocolException(exception.getMessage()).initCause(exception));
      }
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(decode(""));
      if ((HandshakeMessage.DEBUG_LOG != null) && (Debug.isOn(decode(""))))
      {
        for (int index = 0; index < this.chain.length; index++) {
          stream.println(new StringBuffer().append(decode("")).append(index).append(decode("")).append(this.chain[index]).toString());
        }
        stream.println(decode(""));
      }
    }
    
    /**
     * Returns the internal array, not a copy.
     */
    public X509Certificate[] getChain()
    {
      return this.chain;
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 127; break;
        case 1: 
          key = 21; break;
        case 2: 
          key = 62; break;
        case 3: 
          key = 58; break;
        default: 
          key = 86;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Server's answer to the client hello: the chosen version, the server random, the session id,
   * the cipher suite and the compression method.
   */
  static final class ServerHelloMessage
    extends HandshakeMessage
  {
    ProtocolVersion protocolVersion;
    
    HandshakeRandom random;
    
    SessionId sessionId;
    
    CipherSuite cipherSuite;
    
    byte compressionMethod;
    
    int messageType()
    {
      return SERVER_HELLO;
    }
    
    /**
     * Leaves every field null; the caller must set them all before getLength, send or print.
     */
    ServerHelloMessage() {}
    
    /**
     * Fields are read in wire order: major and minor version, random, 8-bit-length-prefixed
     * session id, two suite bytes, one compression byte.
     */
    ServerHelloMessage(HandshakeInputStream input)
      throws IOException
    {
      this.protocolVersion = ProtocolVersion.fromBytes(input.readUint8(), input.readUint8());
      this.random = new HandshakeRandom(input);
      this.sessionId = new SessionId(input.readVector8());
      this.cipherSuite = CipherSuite.fromBytes(input.readUint8(), input.readUint8());
      this.compressionMethod = ((byte)input.readUint8());
    }
    
    /**
     * The 38 fixed bytes cover version, random, session-id length byte, suite and compression
     * method. The session id's own length is added to them.
     */
    int getLength()
    {
      return 38 + this.sessionId.getLength();
    }
    
    void send(HandshakeOutputStream output)
      throws IOException
    {
      output.writeUint8(this.protocolVersion.major);
      output.writeUint8(this.protocolVersion.minor);
      this.random.write(output);
      output.writeVector8(this.sessionId.copyBytes());
      // The suite id goes out high byte first. For example, id 0x0035 is written as 0x00 then
      // 0x35.
      output.writeUint8(this.cipherSuite.id >> 8);
      output.writeUint8(this.cipherSuite.id & 0xFF);
      output.writeUint8(this.compressionMethod);
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(new StringBuffer().append(decode("")).append(this.protocolVersion).toString());
      if ((HandshakeMessage.DEBUG_LOG != null) && (Debug.isOn(decode(""))))
      {
        stream.print(decode(""));
        this.random.print(stream);
        stream.print(decode(""));
        stream.println(this.sessionId);
        stream.println(new StringBuffer().append(decode("")).append(this.cipherSuite).toString());
        stream.println(new StringBuffer().append(decode("")).append(this.compressionMethod).toString());
        stream.println(decode(""));
      }
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // XOR decode keyed by position modulo 5.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 10; break;
        case 1: 
          key = 42; break;
        case 2: 
          key = 92; break;
        case 3: 
          key = 43; break;
        default: 
          key = 16;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Client's opening message: offered version, client random, session id, offered cipher suites
   * and compression methods.
   */
  static final class ClientHelloMessage
    extends HandshakeMessage
  {
    ProtocolVersion protocolVersion;
    
    HandshakeRandom random;
    
    SessionId sessionId;
    
    CipherSuiteList cipherSuites;
    
    byte[] compressionMethods;
    
    /**
     * A list holding only compression method 0, which new client hellos always offer.
     */
    private static final byte[] NULL_COMPRESSION = { 0 };
    
    int messageType()
    {
      return CLIENT_HELLO;
    }
    
    /**
     * Sets version, random and compression only. sessionId and cipherSuites must be assigned
     * before getLength, send or print.
     */
    ClientHelloMessage(SecureRandom secureRandom, ProtocolVersion protocolVersion)
    {
      this.protocolVersion = protocolVersion;
      this.random = new HandshakeRandom(secureRandom);
      this.compressionMethods = NULL_COMPRESSION;
    }
    
    /**
     * The 38 fixed bytes cover version, random, the session-id length byte, the suite list's
     * 2-byte length and the compression list's length byte. Each suite adds 2 bytes.
     */
    int getLength()
    {
      return 38 + this.sessionId.getLength() + 2 * this.cipherSuites.getLength() + this.compressionMethods.length;
    }
    
    ClientHelloMessage(HandshakeInputStream input)
      throws IOException
    {
      this.protocolVersion = ProtocolVersion.fromBytes(input.readUint8(), input.readUint8());
      this.random = new HandshakeRandom(input);
      this.sessionId = new SessionId(input.readVector8());
      // CipherSuiteList reads its own length-prefixed list, so what it consumes decides where the
      // compression methods start.
      this.cipherSuites = new CipherSuiteList(input);
      this.compressionMethods = input.readVector8();
    }
    
    /**
     * The write order matches the reading constructor field for field.
     */
    void send(HandshakeOutputStream output)
      throws IOException
    {
      output.writeUint8(this.protocolVersion.major);
      output.writeUint8(this.protocolVersion.minor);
      this.random.write(output);
      output.writeVector8(this.sessionId.copyBytes());
      this.cipherSuites.write(output);
      output.writeVector8(this.compressionMethods);
    }
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(new StringBuffer().append(decode("")).append(this.protocolVersion).toString());
      if ((HandshakeMessage.DEBUG_LOG != null) && (Debug.isOn(decode(""))))
      {
        stream.print(decode(""));
        this.random.print(stream);
        stream.print(decode(""));
        stream.println(this.sessionId);
        stream.println(new StringBuffer().append(decode("")).append(this.cipherSuites).toString());
        Debug.printHex(stream, decode(""), this.compressionMethods);
        stream.println(decode(""));
      }
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // Five-value XOR over character positions.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 85; break;
        case 1: 
          key = 74; break;
        case 2: 
          key = 71; break;
        case 3: 
          key = 91; break;
        default: 
          key = 94;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  /**
   * Server's request that the client start a new handshake. It has an empty body, so nothing is
   * read or written past the frame.
   */
  static final class HelloRequestMessage
    extends HandshakeMessage
  {
    int messageType()
    {
      return HELLO_REQUEST;
    }
    
    HelloRequestMessage() {}
    
    HelloRequestMessage(HandshakeInputStream input)
      throws IOException
    {}
    
    int getLength()
    {
      return 0;
    }
    
    void send(HandshakeOutputStream output)
      throws IOException
    {}
    
    void print(PrintStream stream)
      throws IOException
    {
      stream.println(decode(""));
    }
    
    // Decodes an obfuscated string literal
    private static String decode(String text)
    {
      // Decodes by XOR with five values cycling over positions.
      char[] chars = text.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 30; break;
        case 1: 
          key = 78; break;
        case 2: 
          key = 35; break;
        case 3: 
          key = 86; break;
        default: 
          key = 91;
        }
        chars[index] = ((char)(chars[index] ^ key));
      }
      return new String(chars);
    }
  }
  
  // Drops the leading sign byte that BigInteger adds for positive values
  static byte[] toUnsignedBytes(BigInteger value)
  {
    // A positive value whose top bit is set gains a leading zero byte; for example, 255 becomes
    // {0x00, 0xFF} and is trimmed to {0xFF}. Zero stays a single byte {0x00}, because the length
    // must exceed 1 before trimming.
    byte[] bytes = value.toByteArray();
    if ((bytes.length > 1) && (bytes[0] == 0))
    {
      int length = bytes.length - 1;
      byte[] trimmed = new byte[length];
      System.arraycopy(bytes, 1, trimmed, 0, length);
      bytes = trimmed;
    }
    return bytes;
  }
  
  /**
   * Type code that serialize writes ahead of the body.
   */
  abstract int messageType();
  
  /**
   * Body length in bytes, excluding the 4-byte frame header; it must match what send writes.
   */
  abstract int getLength();
  
  /**
   * Writes the frame header, then the body. The length is checked first, so an oversized message
   * fails before any byte is written.
   */
  public final void serialize(HandshakeOutputStream output)
    throws IOException
  {
    int length = getLength();
    // 16777216 is 2^24, the first value a 24-bit length field cannot hold, so lengths up to
    // 16777215 pass.
    if (length >= 16777216) {
      throw new SSLException(new StringBuffer().append(decode("")).append(messageType()).append(decode("")).append(length).toString());
    }
    output.write(messageType());
    output.writeUint24(getLength());
    send(output);
  }
  
  /**
   * Writes the body only, after serialize has written the header.
   */
  abstract void send(HandshakeOutputStream output)
    throws IOException;
  
  /**
   * Debug output. Subclasses print details only when DEBUG_LOG is non-null and its option is
   * enabled.
   */
  abstract void print(PrintStream stream)
    throws IOException;
  
  // Decodes an obfuscated string literal
  private static String decode(String text)
  {
    // Same position-modulo-5 XOR scheme as the nested classes, with the outer class's five values.
    char[] chars = text.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 88; break;
      case 1: 
        key = 76; break;
      case 2: 
        key = 102; break;
      case 3: 
        key = 112; break;
      default: 
        key = 86;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    return new String(chars);
  }
  
  /**
   * Shared debug instance that every print method checks for null before testing Debug.isOn.
   */
  static final Debug DEBUG_LOG = Debug.getInstance(decode(""));
}
