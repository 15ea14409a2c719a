/*
 * Holds the state negotiated for one SSL session with a peer host and port: protocol version,
 * cipher suite, session ID, master secret, certificates, timestamps and application attributes.
 * The master secret, the peer certificates and the owning SessionCache each keep their first
 * non-null value and ignore later ones, though invalidate clears the cache link. A session counts
 * as valid only while it has a non-empty ID and has not been invalidated. Application attributes
 * are keyed by AttributeKey, which pairs each name with a context, and binding listeners are told
 * when their values are added, replaced or removed.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

final class SslSession implements SSLSession {

    private final ProtocolVersion protocolVersion;

    private final SessionId	sessionId;
    private X509Certificate[]   peerCerts;
    /**
     * Set to 0 on construction; no method here changes it.
     */
    private byte	flags;
    private final CipherSuite    suite;
    private byte[]	masterSecret;
    private final long	creationTime = System.currentTimeMillis();
    /**
     * Zero means never set, and getLastAccessedTime then falls back to creationTime.
     */
    private long	lastAccessed = 0;
    private SessionCache	sessionCache;

    private final String	peerHost;
    private final int		peerPort;

    // for debugging
    private int		serial;

    private boolean	complete;
    private boolean	invalidated;

    // created before counter is initialized, so counter starts again at 0
    final static SslSession	nullSession = new SslSession();

    /**
     * Static initializers run in order, so nullSession takes serial 1 before this resets the
     * counter, and the first session built afterwards also gets serial 1.
     */
    private static int	counter = 0;

    /**
     * Set to true by the static block below, so sessions from the constructor taking a
     * SecureRandom get random, resumable IDs.
     */
    private static boolean  useRandomIds;

    private static final byte   version = 0;

    private X509Certificate[]	localCerts;

    private static final Debug	debug;

    /**
     * The sentinel session: no protocol, the null suite, an empty ID and no peer, so isValid is
     * false for it.
     */
    private SslSession()
    {
	this(
	    ProtocolVersion.NONE,
	    CipherSuites.NULL_SUITE,
	    new SessionId(false, null), 
	    null,
	    -1);
    }


    //  The session ID is random when useRandomIds is set, empty otherwise.

    SslSession(
	ProtocolVersion protocolVersion,
	CipherSuite suite,
	SecureRandom random,
	String peerHost,
	int peerPort)
    {
	this(
	    protocolVersion,
	    suite,
	    new SessionId(useRandomIds, random),
	    peerHost,
	    peerPort);
    }

    SslSession(
	ProtocolVersion protocolVersion,
        CipherSuite  suite,
	SessionId sessionId,
	String   peerHost,
	int      peerPort)
    {
        this.protocolVersion = protocolVersion;

	this.sessionId = sessionId;
	peerCerts = null;
	flags = 0;
	this.suite = suite;
	masterSecret = null;
	this.peerHost = peerHost;
	this.peerPort = peerPort;
	// Each session takes the next value of the shared counter as its serial.
	serial = ++counter;
	if (( debug != null ) && Debug.isOn(decode("")))
	    System.out.println(decode("") + this);
    }


    // Set the master secret.
    // Only the first secret set is kept.

    void setMasterSecret(byte[] secret)
    {
	if (masterSecret == null)
	    masterSecret = secret;
    }

    byte[] getMasterSecret()
    {
	return masterSecret;
    }


    // Save the negotiated certificates from the peer.
    
    void setPeerCertificates(X509Certificate[] peerCerts)
    {
        // Once a non-null chain is stored, later calls leave it in place, matching
        // setMasterSecret.
        if (this.peerCerts == null) {
	    this.peerCerts = peerCerts;
	}
    }

    void setLocalCertificates(X509Certificate[] localCerts)
    {
        this.localCerts = localCerts;
    }

    public boolean isValid()
    {
	// An empty, non-resumable ID makes the session invalid from the start.
	return sessionId != null
	    && sessionId.getLength() != 0
	    && !invalidated;
    }


    //  Get the session ID that's associated with this session

    public byte[] getId() { return sessionId.copyBytes(); }

    boolean isComplete() {
	 return this.complete;
    }
    
    void setComplete( boolean complete ) {
        this.complete = complete;    
    }
    
    
    //  Who manages this?

    public SSLSessionContext getSessionContext() {
	SecurityManager sm;

	if ((sm = System.getSecurityManager()) != null) {
	    // Under a security manager the caller needs the named SSLPermission. The result is null if
	    // the session was never put in a cache or has been invalidated.
	    sm.checkPermission(new SSLPermission(decode("")));
	}
	return sessionCache;
    }

    SessionId getSessionId() { return sessionId; }


    //  Which cipher suite was negotiated for use on this session?
    CipherSuite getSuite() { return suite; }

    public String getCipherSuite()
    {
	return getSuite().name;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion; 
    }
    
    public String getProtocol() {
        return getProtocolVersion().name;
    }

    byte getFlags()
    {
	return flags;
    }
    public int getIdHashCode() { return sessionId.hashCode(); }
    public boolean equals(Object obj)
    {
	boolean retval = false;

	if (obj == this)
	    retval = true;
	else if (obj instanceof SslSession) {
	    SslSession other = (SslSession) obj;

	    // Sessions compare by the contents of their IDs, so distinct objects with equal IDs are
	    // equal.
	    retval = sessionId != null
		&& sessionId.equals(other.getSessionId());
	}
	return retval;
    }
    
    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
        throws SSLPeerUnverifiedException {
    
        if( peerCerts == null ) {
            throw new SSLPeerUnverifiedException( decode( "" ) );
        }
        
        javax.security.cert.X509Certificate[] certs =
            new javax.security.cert.X509Certificate[peerCerts.length];
        
        for( int i=0; i<certs.length; i++ ) {
            try {
                // Each certificate is rebuilt from its encoded form as the javax.security.cert
                // type; any encoding or parsing failure surfaces as SSLPeerUnverifiedException.
                certs[i] = new com.sun.security.cert.internal.x509.X509V1CertImpl( peerCerts[i].getEncoded() );
            } catch( java.security.cert.CertificateEncodingException ex ) {
                throw new SSLPeerUnverifiedException( ex.getMessage() );
            } catch (CertificateException e) {
                throw new SSLPeerUnverifiedException( e.getMessage() );
            }
        }
        
        return certs;
    }
    
    public X509Certificate[] getX509PeerCertificates()
    	throws SSLPeerUnverifiedException
    {
	X509Certificate[] retval;

	if (peerCerts != null)
	    retval = (X509Certificate[]) peerCerts.clone();
	else
	    throw new SSLPeerUnverifiedException(decode(""));
	return retval;
    }

    public java.security.cert.Certificate[] getPeerCertificates()
    	throws SSLPeerUnverifiedException {
    	
    	if( peerCerts == null ) {
    	    throw new SSLPeerUnverifiedException( decode( "" ) );
    	}

        return (Certificate[])peerCerts.clone();
    }
    
    public java.security.cert.Certificate[] getLocalCertificates() {
        java.security.cert.Certificate[] retval;

	if( localCerts == null )
	    retval = null;
	else
	    retval = (Certificate[])localCerts.clone();

	return retval;
    }

    public long getCreationTime() { return creationTime; }
    
    public long getLastAccessedTime() { 
        // A session never marked as accessed reports its creation time.
        return lastAccessed != 0 ? lastAccessed : creationTime;
    }
    
    void setLastAccessedTime( long time ) {
        lastAccessed = time;
    }
    
    public InetAddress getPeerInetAddress() {
        InetAddress retval = null;
        
        try {
            // The host name is resolved on each call; an unknown host gives null instead of an
            // exception.
            retval = InetAddress.getByName( peerHost );
        }
        catch( UnknownHostException ex ) {}
        
        return retval;
    }
    
    public String getPeerHost() { return peerHost; }

    public int getPeerPort() { return peerPort; }

    /**
     * 16 * 1024 + 2 * 1024 = 18,432 bytes, 2,048 more than the application buffer size below.
     */
    public int getPacketBufferSize() { return 16 * 1024 + 2 * 1024; }

    public int getApplicationBufferSize() { return 16 * 1024; }

    public java.security.Principal getPeerPrincipal()
	throws SSLPeerUnverifiedException
    {
	if (peerCerts == null)
	    throw new SSLPeerUnverifiedException("peer not authenticated");
	// The subject of the first certificate in the stored chain.
	return peerCerts[0].getSubjectX500Principal();
    }

    public java.security.Principal getLocalPrincipal()
    {
	return localCerts == null ? null : localCerts[0].getSubjectX500Principal();
    }

    void setSessionCache(SessionCache cache)
    {
	// Ties the session to the first cache it is put in; invalidate clears the link.
	if (sessionCache == null)
	    sessionCache = cache;
    }
    

    // Mark the session invalid and remove it from its cache.

    public synchronized void invalidate()
    {
	// The shared sentinel can never be marked invalid or removed from a cache.
	if (this == nullSession)
	    return;

	invalidated = true;
	if (( debug != null ) && Debug.isOn(decode("")))
	    System.out.println(decode("") + this);
	if (sessionCache != null) {
	    sessionCache.removeSession(sessionId);
	    // Clearing the link makes later invalidate calls skip the cache.
	    sessionCache = null;
	}
    }
    

    public void putValue(String name, Object value)
    {
	Object oldValue = null;

	if (name == null || value == null)
	    throw new IllegalArgumentException(decode(""));

	AttributeKey k = new AttributeKey(name);
	oldValue = attributes.put(k, value);

	// The old value is unbound before the new one is bound, so putting the same listener object
	// again triggers both calls.
	if (oldValue instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent se = new SSLSessionBindingEvent(this, name);
	    ((SSLSessionBindingListener)oldValue).valueUnbound(se);
	}

	if (value instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent se = new SSLSessionBindingEvent(this, name);
	    ((SSLSessionBindingListener)value).valueBound(se);
	}
    }

    public Object getValue(String name)
    {
	if (name == null)
	    throw new IllegalArgumentException(decode(""));

	AttributeKey k = new AttributeKey(name);

	return attributes.get(k);
    }

    public void removeValue(String name)
    {
	if (name == null)
	    throw new IllegalArgumentException(decode(""));

	AttributeKey k = new AttributeKey(name);
	
	Object v = attributes.remove(k);

	if (v instanceof SSLSessionBindingListener) {
	    SSLSessionBindingEvent se = new SSLSessionBindingEvent(this, name);
	    ((SSLSessionBindingListener)v).valueUnbound(se);
	}
    }

    public String[] getValueNames() {
	Vector v = new Vector();
	// Only names whose key context equals the caller's current context are returned.
	Object context = AttributeKey.currentContext();
	Enumeration e = attributes.keys();

	while (e.hasMoreElements()) {
	    AttributeKey next = (AttributeKey)e.nextElement();
	    if (context.equals(next.getContext())) {
		v.addElement(next.getName());
	    }
	}
	String[] values = new String[v.size()];
	v.copyInto(values);
	return values;
    }


    //  For debugging

    public String toString()
    {
	return decode("") + serial + decode("") + getCipherSuite() + "";
    }

    
    //  Unbind all values when the session is collected.

    public void finalize() {
	// Removing each name fires valueUnbound for listener values, but only names visible in the
	// context current at finalization are covered.
	String[] names = getValueNames();

	for (int i = 0; i < names.length; i++)
	    removeValue(names[i]);
    }
    
	
    /**
     * Field initializers run before any constructor body, so the table exists even though it is
     * declared after the methods.
     */
    private Hashtable attributes = new Hashtable();

    static {
	useRandomIds = true;
    }

    // Reverses the XOR encoding of string constants.
    private static String decode(String originalString) {
        char chars[] = originalString.toCharArray();
        int length = chars.length;
        // An empty input is returned as is.
        if (length == 0) return originalString;
        int i = 0;
        do {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 'Z' : i % 5 == 1 ? '>' : i % 5 == 2 ? '}' : i % 5 == 3 ? 'N' : 'E'));
            i++;
        } while (i < length);

        return new String(chars);
    }

    static {
	// Assigned in the last static block, after nullSession is built, so nullSession's constructor
	// sees debug as null and prints nothing.
	debug = Debug.getInstance(decode(""));
    }
}
