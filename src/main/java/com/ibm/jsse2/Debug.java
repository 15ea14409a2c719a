package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Debug output, switched on by the system property javax.net.debug.
 * The property is read once; while it is unset nothing is printed.
 */
final class Debug {

    // the value of javax.net.debug, or null
    private static final String options = System.getProperty("javax.net.debug");

    static final PrintStream logger = System.out;

    private static final Debug instance = new Debug();

    private Debug() {
    }

    // Returns an instance when debugging is on for the option, else null.
    static Debug getInstance(String option) {
        return isOn(option) ? instance : null;
    }

    // An option is on when the property names it or "all"; "" is on
    // whenever the property is set.
    static boolean isOn(String option) {
        if (options == null) {
            return false;
        }
        return options.indexOf(option) >= 0 || options.indexOf("all") >= 0;
    }

    static boolean isLoggable(String option) {
        return isOn(option);
    }

    static void log(PrintStream out, String message) {
        out.println(message);
    }

    static void logDetail(PrintStream out, String message) {
        out.println("  " + message);
    }

    static void printHex(PrintStream out, String label, byte[] data) {
        HexDumpEncoder hex = new HexDumpEncoder();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        out.println(label);
        try {
            hex.encodeBuffer(data, bos);
        }
        catch (IOException e) {
        }
        out.print(bos.toString());
    }
}
