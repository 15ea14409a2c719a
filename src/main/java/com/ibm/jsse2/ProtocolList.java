/*
 * Turns protocol names into an array of distinct versions, noting the highest and lowest versions
 * as it goes. Handshakers test candidate versions with contains and read max and helloVersion;
 * getNames gives the names back in the order they were first listed. The shared supported list
 * holds SSLv3 and TLSv1.
 */
package com.ibm.jsse2;

import java.util.ArrayList;

/**
 * A list of enabled protocol versions.
 */
final class ProtocolList {

    private static final ProtocolList SUPPORTED =
        new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name });

    private final ProtocolVersion[] versions;

    // the highest enabled version
    final ProtocolVersion max;

    // the lowest enabled version, used in the record of a ClientHello
    final ProtocolVersion helloVersion;

    ProtocolList(String[] names) {
        if (names == null || names.length == 0) {
            throw new IllegalArgumentException("No protocols");
        }
        // A name seen before is skipped by the contains check. For example, {"TLSv1", "SSLv3",
        // "TLSv1"} gives two versions, with max TLSv1 and helloVersion SSLv3.
        ArrayList list = new ArrayList();
        ProtocolVersion low = null;
        ProtocolVersion high = null;
        for (int i = 0; i < names.length; i++) {
            // valueOf throws IllegalArgumentException for any name but SSLv3 or TLSv1, so one bad
            // name rejects the whole list.
            ProtocolVersion v = ProtocolVersion.valueOf(names[i]);
            if (list.contains(v)) {
                continue;
            }
            list.add(v);
            if (low == null || v.version < low.version) {
                low = v;
            }
            if (high == null || v.version > high.version) {
                high = v;
            }
        }
        versions = (ProtocolVersion[]) list.toArray(new ProtocolVersion[list.size()]);
        max = high;
        helloVersion = low;
    }

    static ProtocolList getSupported() {
        return SUPPORTED;
    }

    boolean contains(ProtocolVersion version) {
        for (int i = 0; i < versions.length; i++) {
            // Comparing with == is enough because valueOf and fromBytes return the shared SSL30
            // and TLS10 objects for those two versions.
            if (versions[i] == version) {
                return true;
            }
        }
        return false;
    }

    String[] getNames() {
        String[] names = new String[versions.length];
        for (int i = 0; i < versions.length; i++) {
            names[i] = versions[i].name;
        }
        return names;
    }
}
