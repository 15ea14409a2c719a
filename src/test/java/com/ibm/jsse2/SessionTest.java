/*
 * Tests the session cache held by an EngineConfig. Links that share one config and one JDK context
 * resume the first session. Refusing session creation makes the handshake fail. The session
 * context evicts sessions by cache size, by invalidation and by timeout, and session values fire
 * binding events. serverSession uses a new JDK client context on each call, so each call is a full
 * handshake that adds a fresh session to our server's cache. Short sleeps keep creation and access
 * times apart.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/**
 * Session caching and resumption, the session context and session data.
 */
class SessionTest {

    private static final String SUITE = "SSL_RSA_WITH_RC4_128_SHA";

    @ParameterizedTest
    @CsvSource({ "TLSv1, true", "SSLv3, false" })
    void secondEngineResumesTheSession(String protocol, boolean ourClient) throws Exception {
        // Both links share the same config and peer context, so each side can find the first
        // session when the second link handshakes.
        EngineConfig config = Link.config("server.p12");
        SSLContext peerContext = Link.jdkContext("server.p12");
        Link first = Link.of(config, peerContext, ourClient, protocol, SUITE);
        first.handshake();
        // tasks counts the delegated tasks our side ran. A full handshake needs none.
        assertEquals(0, first.tasks);

        Link second = Link.of(config, peerContext, ourClient, protocol, SUITE);
        second.handshake();
        // the key block of the abbreviated handshake comes from a delegated task
        assertEquals(1, second.tasks);
        // The session IDs match on both sides, and our side returns the very same session object,
        // so resumption reused the cached session instead of copying it.
        assertArrayEquals(first.ours.getSession().getId(), second.ours.getSession().getId());
        assertArrayEquals(first.peer.getSession().getId(), second.peer.getSession().getId());
        assertSame(first.ours.getSession(), second.ours.getSession());
        HandshakeTest.assertData(second);
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void sessionCreationCanBeRefused(boolean ourClient) throws Exception {
        Link link = Link.of(ourClient, "TLSv1", SUITE);
        // Our engine may not start a new session, and with no cached session to resume, the
        // handshake fails whichever role our engine has.
        link.ours.setEnableSessionCreation(false);
        SSLException e = assertThrows(SSLException.class, link::handshake);
        assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
    }

    // A full handshake of our server with a new JDK client; returns our session.
    private static SSLSession serverSession(EngineConfig config) throws Exception {
        // Each call creates a new JDK context with no keys, so the client has no session to offer
        // and our server must run a full handshake.
        Link link = Link.of(config, Link.jdkContext(null), false, "TLSv1", SUITE);
        link.handshake();
        assertEquals(0, link.tasks);
        return link.ours.getSession();
    }

    /**
     * Arrays compare by identity, so each ID is wrapped in SessionId for the contains and
     * list-equality checks below.
     */
    private static List ids(SSLSessionContext context) {
        List ids = new ArrayList();
        for (Enumeration e = context.getIds(); e.hasMoreElements();) {
            ids.add(new SessionId((byte[]) e.nextElement()));
        }
        return ids;
    }

    @Test
    void sessionContextEvictsInvalidatesAndExpires() throws Exception {
        EngineConfig config = Link.config("server.p12");
        SSLSession first = serverSession(config);
        // The sleeps give the three sessions distinct times, making first the least recently used.
        Thread.sleep(5);
        SSLSession second = serverSession(config);
        Thread.sleep(5);
        SSLSession third = serverSession(config);
        // All sessions from one config share one context.
        SSLSessionContext context = first.getSessionContext();
        assertSame(context, third.getSessionContext());
        assertEquals(3, ids(context).size());
        assertSame(second, context.getSession(second.getId()));

        // the least recently used session goes first
        context.setSessionCacheSize(2);
        assertFalse(ids(context).contains(new SessionId(first.getId())));
        assertNull(context.getSession(first.getId()));
        assertFalse(first.isValid());

        // Invalidating third takes it out of the context, leaving only second. fourth then brings
        // the count back to two.
        third.invalidate();
        assertEquals(Collections.singletonList(new SessionId(second.getId())), ids(context));
        SSLSession fourth = serverSession(config);

        // With a one-second timeout, the 1.1-second sleep expires both second and fourth, so they
        // are neither listed nor returned.
        context.setSessionTimeout(1);
        Thread.sleep(1100);
        assertTrue(ids(context).isEmpty());
        assertNull(context.getSession(second.getId()));

        // a full cache drops an expired session to make room for a new one
        context.setSessionCacheSize(1);
        SSLSession fifth = serverSession(config);
        // A timeout of 0 means no limit for an SSLSessionContext, so fifth stays listed. fourth
        // was dropped when fifth arrived and is now invalid.
        context.setSessionTimeout(0);
        assertEquals(Collections.singletonList(new SessionId(fifth.getId())), ids(context));
        assertFalse(fourth.isValid());
    }

    @Test
    void sessionDataAndBindingEvents() throws Exception {
        EngineConfig config = Link.config("server.p12");
        SSLContext peerContext = Link.jdkContext("server.p12");
        // Our engine is the client here, over SSLv3.
        Link link = Link.of(config, peerContext, true, "SSLv3", SUITE);
        link.handshake();
        SSLSession session = link.ours.getSession();
        assertEquals(SUITE, session.getCipherSuite());
        assertEquals("SSLv3", session.getProtocol());
        // The session ID is 32 bytes long.
        assertEquals(32, session.getId().length);
        // The host and port are the ones Link.of passed to createEngine.
        assertEquals("localhost", session.getPeerHost());
        assertEquals(4433, session.getPeerPort());
        // No handshake has touched the new session since its creation.
        assertEquals(session.getCreationTime(), session.getLastAccessedTime());

        final List events = new ArrayList();
        SSLSessionBindingListener listener = new SSLSessionBindingListener() {
            public void valueBound(SSLSessionBindingEvent e) { events.add("bound " + e.getName()); }
            public void valueUnbound(SSLSessionBindingEvent e) { events.add("unbound " + e.getName()); }
        };
        // Binding the listener fires valueBound. A plain String value fires no event.
        session.putValue("a", listener);
        session.putValue("b", "text");
        assertSame(listener, session.getValue("a"));
        List names = new ArrayList(Arrays.asList(session.getValueNames()));
        Collections.sort(names);
        assertEquals(Arrays.asList(new String[] { "a", "b" }), names);
        // Replacing the listener unbinds it, putting it back binds it again, and removeValue
        // unbinds it, which gives the four events checked below.
        session.putValue("a", "other");
        session.putValue("a", listener);
        session.removeValue("a");
        assertNull(session.getValue("a"));
        assertEquals(Arrays.asList(new String[] { "bound a", "unbound a", "bound a", "unbound a" }),
            events);

        // resumption updates the last access time
        Thread.sleep(5);
        Link again = Link.of(config, peerContext, true, "SSLv3", SUITE);
        again.handshake();
        assertSame(session, again.ours.getSession());
        // The 5 ms sleep keeps the resumed access time from landing in the same millisecond as the
        // creation time.
        assertTrue(session.getLastAccessedTime() > session.getCreationTime());
    }
}
