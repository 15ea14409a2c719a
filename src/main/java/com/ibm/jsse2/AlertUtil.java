/*
 * Turns TLS alert description codes into names and builds the exception thrown for a fatal alert.
 * create builds the message from the alert name plus a reason or a cause, then uses
 * createFromAlert to choose the exception class.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Alert names, and the exceptions for fatal alerts.
 */
final class AlertUtil {

    private AlertUtil() {
    }

    /**
     * Unknown codes are shown masked to 0..255. For example, a byte 200 arrives here as -56 and
     * prints as "<UNKNOWN ALERT: 200>".
     */
    static String describe(int description) {
        switch (description) {
        case 0: return "close_notify";
        case 10: return "unexpected_message";
        case 20: return "bad_record_mac";
        case 21: return "decryption_failed";
        case 22: return "record_overflow";
        case 30: return "decompression_failure";
        case 40: return "handshake_failure";
        case 41: return "no_certificate";
        case 42: return "bad_certificate";
        case 43: return "unsupported_certificate";
        case 44: return "certificate_revoked";
        case 45: return "certificate_expired";
        case 46: return "certificate_unknown";
        case 47: return "illegal_parameter";
        case 48: return "unknown_ca";
        case 49: return "access_denied";
        case 50: return "decode_error";
        case 51: return "decrypt_error";
        case 60: return "export_restriction";
        case 70: return "protocol_version";
        case 71: return "insufficient_security";
        case 80: return "internal_error";
        case 90: return "user_canceled";
        case 100: return "no_renegotiation";
        default: return "<UNKNOWN ALERT: " + (description & 0xff) + ">";
        }
    }

    /**
     * The exception for a fatal alert this side sends; the message names the alert.
     */
    static SSLException create(byte description, Throwable cause, String reason) {
        StringBuffer message = new StringBuffer(describe(description));
        // A non-empty reason takes the place of the cause in the message; the cause is still
        // attached through initCause below.
        if (reason != null && reason.length() > 0) {
            message.append(": ").append(reason);
        } else if (cause != null) {
            message.append(": ").append(cause);
        }
        SSLException e = createFromAlert(description, message.toString());
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /**
     * The exception for a fatal alert; alerts about the handshake give an
     * SSLHandshakeException.
     */
    static SSLException createFromAlert(byte description, String reason) {
        // The certificate and handshake alerts 40 to 49, plus protocol_version and
        // insufficient_security, give an SSLHandshakeException. For example, 42 (bad_certificate)
        // gives SSLHandshakeException, while 20 (bad_record_mac) gives a plain SSLException. A
        // byte above 127 is negative here, so it never matches.
        if (description >= 40 && description <= 49 || description == 70 || description == 71) {
            return new SSLHandshakeException(reason);
        }
        return new SSLException(reason);
    }
}
