/*
 * An ordered list of cipher suites without duplicates when built from names. It can be built from
 * names given by a caller, from the id pairs of a ClientHello, or by filtering the registry in
 * preference order. write serializes it as a length-prefixed vector of two-byte ids. The static
 * list of all available suites stays null until initialize runs; getInstance returns it and both
 * are synchronized.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLProtocolException;

/**
 * An ordered list of cipher suites: the enabled suites of an engine, or the
 * suites a ClientHello offers.
 */
final class CipherSuiteList {

    // all available suites
    private static CipherSuiteList supported;

    final ArrayList suites;

    private CipherSuiteList(ArrayList suites) {
        this.suites = suites;
    }

    /**
     * A null array, or any null or unknown name, throws IllegalArgumentException; a repeated name
     * keeps only its first position.
     */
    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("No cipher suites");
        }
        suites = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            CipherSuite suite = CipherSuite.valueOf(names[i]);
            if (!suites.contains(suite)) {
                suites.add(suite);
            }
        }
    }

    // Reads the suite list of a ClientHello; unknown ids are kept but never chosen.
    CipherSuiteList(HandshakeInputStream input) throws IOException {
        // Each suite takes two bytes, so an odd length (for example 5) is rejected. Unknown ids
        // become suites that are never available, so they stay in the list but cannot be chosen.
        byte[] ids = input.readVector16();
        if ((ids.length & 1) != 0) {
            throw new SSLProtocolException("Invalid ClientHello message");
        }
        suites = new ArrayList();
        for (int i = 0; i < ids.length; i += 2) {
            suites.add(CipherSuite.fromBytes(ids[i], ids[i + 1]));
        }
    }

    // The suites enabled by default: all available ones but NULL and anonymous suites.
    static CipherSuiteList getDefault() {
        ArrayList list = new ArrayList();
        for (Iterator i = CipherSuite.allSuites().iterator(); i.hasNext();) {
            CipherSuite suite = (CipherSuite) i.next();
            // The result keeps registry order; available suites without encryption and anonymous
            // DH suites are left out.
            if (suite.isAvailable() && suite.cipher != CipherSuites.B_NULL
                && suite.keyExchange != CipherSuites.DH_ANON) {
                list.add(suite);
            }
        }
        return new CipherSuiteList(list);
    }

    static synchronized void initialize() {
        if (supported == null) {
            ArrayList list = new ArrayList();
            for (Iterator i = CipherSuite.allSuites().iterator(); i.hasNext();) {
                CipherSuite suite = (CipherSuite) i.next();
                if (suite.isAvailable()) {
                    list.add(suite);
                }
            }
            supported = new CipherSuiteList(list);
        }
    }

    static synchronized CipherSuiteList getInstance() {
        // Returns null until initialize has run.
        return supported;
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    // The number of suites.
    int getLength() {
        return suites.size();
    }

    void write(HandshakeOutputStream output) throws IOException {
        // The length prefix counts bytes, not suites: 3 suites give 6. Each id is then written
        // high byte first, so 0x000A becomes 0x00, 0x0A.
        output.writeUint16(2 * suites.size());
        for (Iterator i = suites.iterator(); i.hasNext();) {
            int id = ((CipherSuite) i.next()).id;
            output.writeUint8(id >> 8);
            output.writeUint8(id & 0xff);
        }
    }

    String[] getNames() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((CipherSuite) suites.get(i)).name;
        }
        return names;
    }

    public String toString() {
        return suites.toString();
    }
}
