/*
 * Keeps SSL sessions for reuse, indexed twice: by session ID for lookups from a received ID, and
 * by lowercased host and port for finding a session to resume with a peer. Sessions expire a fixed
 * time after creation, and expired ones found by a lookup are invalidated and reported as absent.
 * A cache size of zero means no limit; otherwise putSession and setSessionCacheSize evict until
 * the size fits, taking an expired session first, else the one least recently accessed. Eviction
 * goes through SslSession.invalidate, which calls back into removeSession to drop both index
 * entries.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionCache implements SSLSessionContext {

    /**
     * Keys are SessionId objects, so lookups match by byte content rather than by array identity.
     */
    private Hashtable	sessionsById = new Hashtable();
    /**
     * Holds one session per host key: the one most recently put for that host and port.
     */
    private Hashtable	sessionsByHost = new Hashtable();

    private int		cacheSize;
    private long	timeoutMillis;

    private static final Debug	log = Debug.getInstance(decode(""));


    SessionCache()
    {
	cacheSize = readDefaultCacheSize();
	// Default lifetime of one day: 60 * 60 * 24 * 1000 = 86,400,000 ms.
	timeoutMillis = 60 * 60 * 24 * 1000;
    }

    public SSLSession getSession(byte[] sessionId)
    {
	// The array is wrapped without copying; since SessionId compares contents, any array with the
	// same bytes finds the entry.
	SessionId id = new SessionId(sessionId);
	SslSession retval;

	retval = (SslSession) sessionsById.get(id);
	return checkSession(retval);
    }

    public Enumeration getIds()
    {
	Vector	vector = new Vector(sessionsById.size());
	Enumeration e = sessionsById.keys();

	while (e.hasMoreElements()) {
	    SessionId	id = (SessionId) e.nextElement();
	    SslSession	session = (SslSession) sessionsById.get(id);

	    // Expired sessions are left out of the result but are not invalidated here.
	    if (!isExpired(session))
		vector.addElement(id.copyBytes());
	}
	return vector.elements();
    }


    public void setSessionTimeout(int seconds) throws IllegalArgumentException
    {
	if (seconds < 0)
	    throw new IllegalArgumentException();
	// Multiplying by a long keeps large values from overflowing int, e.g. 3,000,000 s gives
	// 3,000,000,000 ms. A timeout of zero makes isExpired report no session as expired.
	timeoutMillis = seconds * 1000L;
	if (( log != null ) && Debug.isOn(decode("")))
	    System.out.println(decode("") + seconds + decode(""));
    }


    public int getSessionTimeout() { return (int)(timeoutMillis / 1000); }

    public void setSessionCacheSize(int size)
	throws IllegalArgumentException
    {
	if (size < 0)
	    throw new IllegalArgumentException();
	cacheSize = size;
	if (( log != null ) && Debug.isOn(decode("")))
	    System.out.println(decode("") + cacheSize);

	// Lowering the limit evicts at once; raising it, or setting zero for no limit, evicts nothing.
	if (cacheSize != 0 && sessionsById.size() > cacheSize)
	    evictSessions(cacheSize);
    }

    public int getSessionCacheSize() { return cacheSize; }

    SslSession findSessionById(byte[] sessionId)
    {
	return (SslSession) getSession(sessionId);
    }

    SslSession findSessionByHost(String host, int port)
    {
	String key = hostKey(host, port);
	SslSession session = (SslSession) sessionsByHost.get(key);

        return (SslSession) checkSession(session);
    }

    private String hostKey(String host, int port)
    {
	StringBuffer buf = new StringBuffer();
	buf.append(host);
	buf.append("");
	buf.append(String.valueOf(port));
	// Lowercasing makes the key ignore the case of the host name.
	return buf.toString().toLowerCase();

    }

    void putSession(SslSession session)
    {
	// Evicting to one below the limit leaves room for the new entry: with a limit of 100 and 100
	// stored, eviction brings it to 99 and the put makes 100.
	if( cacheSize != 0 && sessionsById.size() >= cacheSize )
	    evictSessions(cacheSize - 1);

	sessionsById.put(session.getSessionId(), session);

	String key = hostKey(
	    session.getPeerHost(),
	    session.getPeerPort());

	// A later session to the same host and port replaces the earlier one in this index, while the
	// earlier one stays reachable by ID.
	sessionsByHost.put(key, session);

	// Takes effect only for a session not yet tied to a cache.
	session.setSessionCache(this);
    }


    private synchronized void evictSessions(int maxSize)
    {
	int count = sessionsById.size(); 

	if (maxSize < 0)
	    return;

	// Each pass rescans the whole table and invalidates at most one session. Example: maxSize 2
	// with three unexpired sessions gives count 3, the least recently accessed is invalidated,
	// count drops to 2 and the loop ends.
	while (count > maxSize) {
	    SslSession victim = null;
	    SslSession session = null;

	    if (( log != null ) && Debug.isOn(decode("")))
		System.out.println(decode("") + cacheSize);

	    count = 0;
	    Enumeration e = sessionsById.elements();

	    while (e.hasMoreElements()) {
		try {
                    session = (SslSession) e.nextElement();
	        }
                catch (NoSuchElementException ex) {
                    break;
                }

		// stop at the first expired session
		if (isExpired(session)) {
		    victim = session;
		    // An expired session is always removed, so count is set to the full size to force the
		    // invalidation below.
		    count = sessionsById.size();
		    break;
		}
		if (victim == null
			|| session.getLastAccessedTime() <
			    victim.getLastAccessedTime())
		    victim = session;
		count++;
	    }
	    if (victim != null && count > maxSize) {
		if (( log != null ) && Debug.isOn(decode("")))
		    System.out.println(decode("") + victim);
		// invalidate calls removeSession, which takes the victim out of sessionsById before the
		// next scan.
		victim.invalidate();
		count -= 1;
	    }
	}
    }

    void removeSession(SessionId id)
    {
        SslSession session = (SslSession) sessionsById.get(id);
	sessionsById.remove(id);

	String key = hostKey(
	    session.getPeerHost(),
	    session.getPeerPort());

	// The host entry is dropped only if it still points at this session, so a newer session for
	// the same host and port keeps its entry.
	if (sessionsByHost.get(key) == session)
	    sessionsByHost.remove(key);
    }


    private int readDefaultCacheSize()
    {
	int retval;

	try {
	    PrivilegedAction action = new PrivilegedAction() {
                public Object run() {
		    return System.getProperty(decode(""));
		}
		private String decode(String originalString) {
		    char chars[] = originalString.toCharArray();
		    int length = chars.length;
		    if (length == 0) return originalString;
		    int i = 0;
		    do {
		        chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 'C' : i % 5 == 1 ? '3' : i % 5 == 2 ? 'V' : i % 5 == 3 ? '\025' : 'G'));
		        i++;
		    } while (i < length);
		    return new String(chars);
		}
	    };
	    String  s = (String)AccessController.doPrivileged(action);

	    // Without the property the size is 100; a value that is not an integer lands in the catch
	    // below and yields 0, meaning no limit.
	    retval = s != null ? Integer.valueOf(s).intValue() : 100;
	} catch (Exception e) {
	    retval = 0;
	}
	
	return (retval > 0) ? retval : 0;	// no negative sizes
    }


    SSLSession checkSession(SSLSession session)
    {
        // A null session passes through unchanged, because isExpired returns false for it.
        if (isExpired(session)) {
            session.invalidate();
            session = null;
        }
        return session;
    }

    boolean isExpired(SSLSession session)
    {
        if (timeoutMillis == 0)
            return false;
        
        if (session == null)
            return false;

        // Age counts from creation, not from last access, so a session in steady use still expires
        // once creation time plus the timeout is reached.
        if (session.getCreationTime() + timeoutMillis <= System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

    // Reverses the XOR encoding of string constants.
    private static String decode(String originalString) {
        char chars[] = originalString.toCharArray();
        int length = chars.length;
        if (length == 0) return originalString;
        int i = 0;
        do {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? '\001' : i % 5 == 1 ? 'd' : i % 5 == 2 ? 'z' : i % 5 == 3 ? '1' : 'd'));
            i++;
        } while (i < length);

        return new String(chars);
    }

}
