/*
 * Checks wrap and unwrap on a connected pair of engines. It sends large messages in both
 * directions with heap and direct buffers, splits records across buffer arrays, and checks the
 * overflow and underflow statuses and the 16 KiB limit per wrap.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.ibm.jsse2.ProtoSSLEngineResult.Status;

/**
 * wrap and unwrap with buffer arrays, and the overflow and underflow statuses.
 */
class BufferTest {

    /**
     * Lets each parameterized case run with either direct or heap buffers.
     */
    private static ByteBuffer buffer(boolean direct, int size) {
        return direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }

    /**
     * Appends the remaining bytes to the stream, which moves from's position to its limit.
     */
    private static void drain(ByteBuffer from, ByteArrayOutputStream to) {
        byte[] b = new byte[from.remaining()];
        from.get(b);
        to.write(b, 0, b.length);
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void messageOf40KiB(boolean direct) throws Exception {
        Link link = Link.of(true, "TLSv1", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        link.handshake();
        byte[] message = new byte[40 * 1024];
        // A fixed seed makes the message the same on every run.
        new Random(1).nextBytes(message);

        // ours to the peer: one buffer, wrapped until empty, 16 KiB a call
        ByteBuffer source = buffer(direct, message.length);
        source.put(message).flip();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while (source.hasRemaining()) {
            int before = source.remaining();
            ProtoSSLEngineResult r = link.ours.wrap(source, link.toPeer);
            assertEquals(Status.OK, r.getStatus());
            // 40 KiB is 40960 bytes, so the calls consume 16384, 16384 and then 8192 bytes.
            assertEquals(Math.min(before, 16384), r.inBytesConsumed());
            // The peer's application buffer is cleared before stepPeer and flipped after it, so
            // drain reads only the data just received.
            link.peerApp.clear();
            link.stepPeer();
            link.peerApp.flip();
            drain(link.peerApp, received);
        }
        assertArrayEquals(message, received.toByteArray());

        // the peer to ours: full CBC records split over two buffers, each
        // unwrapped into a buffer of the application buffer size
        ByteBuffer all = ByteBuffer.wrap(message);
        while (all.hasRemaining()) {
            link.peer.wrap(all, link.toUs);
        }
        link.toUs.flip();
        ByteBuffer first = buffer(direct, 20000);
        ByteBuffer second = buffer(direct, link.toUs.remaining());
        // Cutting at byte 20000 splits a record across two buffers. The null entry in the source
        // array is expected to be skipped.
        first.put(link.toUs.array(), 0, 20000).flip();
        second.put(link.toUs.array(), 20000, link.toUs.remaining() - 20000).flip();
        received.reset();
        while (first.hasRemaining() || second.hasRemaining()) {
            // Each loop uses a fresh output buffer of the application buffer size, which must be
            // large enough for one decrypted record.
            ByteBuffer[] out = { buffer(direct, link.ours.getApplicationBufferSize()) };
            ProtoSSLEngineResult r = link.ours.unwrap(new ByteBuffer[] { first, null, second }, out);
            assertEquals(Status.OK, r.getStatus());
            drain(out[0], received);
        }
        assertArrayEquals(message, received.toByteArray());
    }

    @Test
    void emptySourcesDuringAndAfterTheHandshake() throws Exception {
        Link link = Link.of(true, "TLSv1", "SSL_RSA_WITH_RC4_128_SHA");
        // an empty source starts the handshake as a null one does
        ProtoSSLEngineResult r = link.ours.wrap(ByteBuffer.allocate(0), link.toPeer);
        assertEquals(Status.HS_NEED_UNWRAP, r.getStatus());
        link.status = r.getStatus();
        link.handshake();

        // right after it, a wrap without data produces nothing
        r = link.ours.wrap(new ByteBuffer[] { ByteBuffer.allocate(0) }, new ByteBuffer[] { link.toPeer });
        assertEquals(Status.OK, r.getStatus());
        assertEquals(0, r.outBytesProduced());
        HandshakeTest.assertData(link);
    }

    @Test
    void overflowUnderflowAndLimit() throws Exception {
        Link link = Link.of(false, "SSLv3", "SSL_RSA_WITH_RC4_128_MD5");
        link.handshake();

        ByteBuffer data = ByteBuffer.wrap(new byte[100]);
        // 50 bytes cannot hold a record with 100 bytes of data, so nothing is consumed and the
        // position stays at 0.
        ProtoSSLEngineResult r = link.ours.wrap(data, ByteBuffer.allocate(50));
        assertEquals(Status.BUFFER_OVERFLOW, r.getStatus());
        assertEquals(0, data.position());

        // at most 16 KiB a wrap: of two pieces of 10 KiB the first whole, the second in part
        ByteBuffer second = ByteBuffer.allocate(10240);
        // The null source is skipped. Of the two 10240-byte sources, the limit of 16384 takes the
        // first whole and 6144 bytes (16384 − 10240) of the second.
        r = link.ours.wrap(new ByteBuffer[] { null, ByteBuffer.allocate(10240), second },
            new ByteBuffer[] { ByteBuffer.allocate(8192), ByteBuffer.allocate(link.ours.getPacketBufferSize()) });
        assertEquals(16384, r.inBytesConsumed());
        assertEquals(6144, second.position());

        link.peer.wrap(ByteBuffer.wrap(new byte[1000]), link.toUs);
        link.toUs.flip();
        // Ten bytes cannot hold the 1000 decrypted bytes, so the record is left unread.
        r = link.ours.unwrap(link.toUs, ByteBuffer.allocate(10));
        assertEquals(Status.BUFFER_OVERFLOW, r.getStatus());
        assertEquals(0, link.toUs.position());

        // Only the first 500 bytes of the record are visible, which is not a whole record.
        ByteBuffer partial = ByteBuffer.wrap(link.toUs.array(), 0, 500);
        r = link.ours.unwrap(partial, ByteBuffer.allocate(2000));
        assertEquals(Status.BUFFER_UNDERFLOW, r.getStatus());
        assertEquals(0, partial.position());

        ByteBuffer app = ByteBuffer.allocate(2000);
        r = link.ours.unwrap(link.toUs, app);
        assertEquals(Status.OK, r.getStatus());
        // app is not flipped, so remaining is 2000 − 1000 = 1000: exactly 1000 bytes were written.
        assertEquals(1000, app.remaining());
    }
}
