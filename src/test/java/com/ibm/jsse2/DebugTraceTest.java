/*
 * Starts the Example class in a child JVM, once without javax.net.debug and once with it set to
 * all, and checks the child's combined output. runExample builds the command, fails the test if
 * the exit code is not zero, and puts the output in the failure message.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The debug trace of javax.net.debug, read once at start: the example runs in
 * a JVM of its own, with and without it.
 */
class DebugTraceTest {

    private static String runExample(String debug) throws Exception {
        List command = new ArrayList();
        // Uses the same Java installation and class path as the running tests, so the child finds
        // Example and the engine classes.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        if (debug != null) {
            command.add("-Djavax.net.debug=" + debug);
        }
        command.add("Example");
        // Stderr is merged into stdout so trace lines on either stream are captured. Reading
        // everything before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void traceOnlyWhenAsked() throws Exception {
        String quiet = runExample(null);
        // The exact equality means any stray trace line in the quiet run fails the test.
        assertEquals("Handshake finished: TLSv1 SSL_RSA_WITH_RC4_128_SHA\n"
            + "Server received: Hello from the client\n"
            + "Client received: Hello from the server\n"
            + "Client closed: CLOSED, server saw: CLOSED\n", quiet);

        String trace = runExample("all");
        // the ClientHello's suites, a ClientKeyExchange, the engine's statuses
        assertTrue(trace.contains("[SSL_RSA_WITH_RC4_128_SHA]"), trace);
        assertTrue(trace.contains("*** ClientKeyExchange, RSA PreMasterSecret, TLSv1"), trace);
        assertTrue(trace.contains("HS_FINISHED"), trace);
        assertTrue(trace.contains("Client received: Hello from the server"), trace);
    }
}
