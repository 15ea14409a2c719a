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

    private static ByteBuffer buffer(boolean direct, int size) {
        return direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }

    private static void drain(ByteBuffer from, ByteArrayOutputStream to) {
        byte[] b = new byte[from.remaining()];
        from.get(b);
        to.write(b, 0, b.length);
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void messageOf40KiBInPieces(boolean direct) throws Exception {
        Link link = Link.of(true, "TLSv1", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        link.handshake();
        byte[] message = new byte[40 * 1024];
        new Random(1).nextBytes(message);

        // ours to the peer: pieces of 10 KiB in two buffers and a null entry
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int offset = 0; offset < message.length; offset += 10 * 1024) {
            ByteBuffer a = buffer(direct, 6 * 1024);
            ByteBuffer b = buffer(direct, 4 * 1024);
            a.put(message, offset, 6 * 1024).flip();
            b.put(message, offset + 6 * 1024, 4 * 1024).flip();
            ByteBuffer[] out = { buffer(direct, 8 * 1024), buffer(direct, 16 * 1024) };
            ProtoSSLEngineResult r = link.ours.wrap(new ByteBuffer[] { null, a, b }, out);
            assertEquals(Status.OK, r.getStatus());
            assertEquals(10 * 1024, r.inBytesConsumed());
            for (int i = 0; i < out.length; i++) {
                out[i].flip();
                link.toPeer.put(out[i]);
            }
            link.peerApp.clear();
            link.stepPeer();
            link.peerApp.flip();
            drain(link.peerApp, received);
        }
        assertArrayEquals(message, received.toByteArray());

        // the peer to ours: the records split over two buffers, the data over two
        ByteBuffer all = ByteBuffer.wrap(message);
        while (all.hasRemaining()) {
            link.peer.wrap(all, link.toUs);
        }
        link.toUs.flip();
        ByteBuffer first = buffer(direct, 20000);
        ByteBuffer second = buffer(direct, link.toUs.remaining());
        first.put(link.toUs.array(), 0, 20000).flip();
        second.put(link.toUs.array(), 20000, link.toUs.remaining() - 20000).flip();
        received.reset();
        while (first.hasRemaining() || second.hasRemaining()) {
            ByteBuffer[] out = { buffer(direct, 9000), buffer(direct, 9000) };
            ProtoSSLEngineResult r = link.ours.unwrap(new ByteBuffer[] { first, null, second }, out);
            assertEquals(Status.OK, r.getStatus());
            drain(out[0], received);
            drain(out[1], received);
        }
        assertArrayEquals(message, received.toByteArray());
    }

    @Test
    void overflowUnderflowAndLimit() throws Exception {
        Link link = Link.of(false, "SSLv3", "SSL_RSA_WITH_RC4_128_MD5");
        link.handshake();

        ByteBuffer data = ByteBuffer.wrap(new byte[100]);
        ProtoSSLEngineResult r = link.ours.wrap(data, ByteBuffer.allocate(50));
        assertEquals(Status.BUFFER_OVERFLOW, r.getStatus());
        assertEquals(0, data.position());

        // at most 16 KiB a wrap: of two pieces of 10 KiB only the first is taken
        r = link.ours.wrap(new ByteBuffer[] { ByteBuffer.allocate(10240), ByteBuffer.allocate(10240) },
            new ByteBuffer[] { ByteBuffer.allocate(link.ours.getPacketBufferSize()) });
        assertEquals(10240, r.inBytesConsumed());

        link.peer.wrap(ByteBuffer.wrap(new byte[1000]), link.toUs);
        link.toUs.flip();
        r = link.ours.unwrap(link.toUs, ByteBuffer.allocate(10));
        assertEquals(Status.BUFFER_OVERFLOW, r.getStatus());
        assertEquals(0, link.toUs.position());

        ByteBuffer partial = ByteBuffer.wrap(link.toUs.array(), 0, 500);
        r = link.ours.unwrap(partial, ByteBuffer.allocate(2000));
        assertEquals(Status.BUFFER_UNDERFLOW, r.getStatus());
        assertEquals(0, partial.position());

        ByteBuffer app = ByteBuffer.allocate(2000);
        r = link.ours.unwrap(link.toUs, app);
        assertEquals(Status.OK, r.getStatus());
        assertEquals(1000, app.remaining());
    }
}
