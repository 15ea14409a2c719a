/*
 * Runs a client and a server engine against each other entirely in memory. One keystore supplies
 * both the server's key and the client's trust, and a single EngineConfig builds both engines. The
 * handshake loop alternates step calls that pass records through two ByteBuffers, toServer and
 * toClient, until both engines report HS_FINISHED. Then receive delivers one line each way, and a
 * close from the client is passed to the server. Between calls both record buffers stay in write
 * mode. Each reader flips a buffer, unwraps it, then compacts it, so bytes not yet consumed stay
 * queued. The single app buffer is cleared before every unwrap.
 */
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse2.EngineConfig;
import com.ibm.jsse2.ProtoSSLEngine;
import com.ibm.jsse2.ProtoSSLEngineResult;
import com.ibm.jsse2.ProtoSSLEngineResult.Status;

/**
 * Two engines of this library, a client and a server, handshake in memory,
 * send one line of text each way and close.
 * Arguments: [protocol [cipher suite]], by default TLSv1 and SSL_RSA_WITH_RC4_128_SHA.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String protocol = args.length > 0 ? args[0] : "TLSv1";
        String suite = args.length > 1 ? args[1] : "SSL_RSA_WITH_RC4_128_SHA";

        // one self-signed RSA key serves as the server's key and the client's trust
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream("examples/example.p12");
        keyStore.load(in, password);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keyStore);
        // The same key managers and trust managers back both engines.
        EngineConfig config = new EngineConfig(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // The client engine gets a peer host and port, while the server engine gets none.
        ProtoSSLEngine client = config.createEngine("localhost", 4433);
        ProtoSSLEngine server = config.createEngine();
        // Turning client mode off makes this engine answer the handshake instead of starting it.
        server.setUseClientMode(false);
        ProtoSSLEngine[] engines = { client, server };
        // Both engines are limited to the same single protocol and suite, so the handshake can
        // agree only on those.
        for (int i = 0; i < engines.length; i++) {
            engines[i].setEnabledProtocols(new String[] { protocol });
            engines[i].setEnabledCipherSuites(new String[] { suite });
        }

        // the records each side sends, waiting to be unwrapped by the other
        ByteBuffer toServer = ByteBuffer.allocate(client.getPacketBufferSize());
        ByteBuffer toClient = ByteBuffer.allocate(server.getPacketBufferSize());
        ByteBuffer app = ByteBuffer.allocate(client.getApplicationBufferSize());

        // The client starts by producing its first record, and the server starts by waiting for
        // input.
        Status clientStatus = Status.HS_NEED_WRAP;
        Status serverStatus = Status.HS_NEED_UNWRAP;
        // In each round the client takes one step and then the server takes one; a side that is
        // waiting on an empty buffer keeps its status until the other side has written.
        while (clientStatus != Status.HS_FINISHED || serverStatus != Status.HS_FINISHED) {
            clientStatus = step(client, clientStatus, toClient, toServer, app);
            serverStatus = step(server, serverStatus, toServer, toClient, app);
        }
        System.out.println("Handshake finished: " + client.getSession().getProtocol()
            + " " + client.getSession().getCipherSuite());

        // The wrapped record is queued in toServer, and receive flips, unwraps and compacts that
        // buffer.
        client.wrap(ByteBuffer.wrap("Hello from the client".getBytes("UTF-8")), toServer);
        System.out.println("Server received: " + receive(server, toServer, app));
        server.wrap(ByteBuffer.wrap("Hello from the server".getBytes("UTF-8")), toClient);
        System.out.println("Client received: " + receive(client, toClient, app));

        client.closeOutbound();
        // The wrap after closeOutbound has no application data and writes the closing record into
        // toServer, which is flipped so the server can read it.
        ProtoSSLEngineResult closed = client.wrap((ByteBuffer) null, toServer);
        toServer.flip();
        ProtoSSLEngineResult received = server.unwrap(toServer, app);
        System.out.println("Client closed: " + closed.getStatus() + ", server saw: "
            + received.getStatus());
    }

    // One handshake step of an engine, as its last status asks.
    private static Status step(ProtoSSLEngine engine, Status status, ByteBuffer in,
                               ByteBuffer out, ByteBuffer app) throws Exception {
        // The engine's delegated tasks are run until none remain, then a wrap lets the engine
        // continue with its next output.
        if (status == Status.HS_NEED_TASK) {
            Runnable task;
            while ((task = engine.getDelegatedTask()) != null) {
                task.run();
            }
            return engine.wrap((ByteBuffer) null, out).getStatus();
        } else if (status == Status.HS_NEED_WRAP) {
            return engine.wrap((ByteBuffer) null, out).getStatus();
        } else if (status == Status.HS_NEED_UNWRAP && in.position() > 0) {
            in.flip();
            app.clear();
            ProtoSSLEngineResult result = engine.unwrap(in, app);
            // Compact moves any leftover partial record to the front and returns the buffer to
            // write mode for the peer's next records.
            in.compact();
            // BUFFER_UNDERFLOW means no complete record has arrived yet, so the old status is kept
            // and the unwrap is retried in a later round.
            return result.getStatus() == Status.BUFFER_UNDERFLOW ? status : result.getStatus();
        }
        return status;
    }

    /**
     * Unwraps whatever is queued in the input buffer and decodes the bytes left in app as UTF-8
     * text.
     */
    private static String receive(ProtoSSLEngine engine, ByteBuffer in, ByteBuffer app)
        throws Exception {
        in.flip();
        app.clear();
        engine.unwrap(in, app);
        in.compact();
        byte[] text = new byte[app.remaining()];
        app.get(text);
        return new String(text, "UTF-8");
    }
}
