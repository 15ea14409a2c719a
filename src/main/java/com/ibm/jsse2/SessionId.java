/*
 * Holds the bytes of an SSL session ID and gives them value semantics so IDs can serve as hash
 * table keys. A resumable ID takes its bytes from a new HandshakeRandom; a non-resumable one is
 * empty. Equality compares contents byte by byte and the hash sums the bytes, so equal IDs hash
 * alike.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class SessionId {

    // data contents
    private byte[] bytes;


    SessionId(boolean resumable, SecureRandom random) {
	if (resumable) {
	    HandshakeRandom rb = new HandshakeRandom(random);
	    bytes = rb.bytes;
	} else {
	    bytes = new byte[0];
	}
    }

    SessionId(byte[] bytes) {
	// The array is stored without copying, so later changes to it by the caller change this ID and
	// its hash.
	this.bytes = bytes;
    }


    //  Return the length of this ID in bytes.

    int getLength() { return bytes.length; }

    byte[] copyBytes() {
	return (byte[]) bytes.clone();
    }


    //  Return a printable string.

    public String toString()
    {
	int i, len = bytes.length;
	StringBuffer retval = new StringBuffer(10 + 2 * len);

	retval.append("{");
	for (i = 0; i < len; i++) {
	    // Masking prints each byte as 0 to 255 instead of a signed value.
	    retval.append(0xff & bytes [i]);
	    if (i != len - 1)
		retval.append(decode(""));
	}
	retval.append("}");
	return retval.toString();
    }

    public int hashCode ()
    {
	int retval = 0;

	for (int i = 0; i < bytes.length; i++)
	    retval += bytes [i];
	return retval;
    }


    public boolean equals (Object obj)
    {
	boolean retval;

	if (obj instanceof SessionId) {
	    byte[] b = ((SessionId) obj).copyBytes();

	    // IDs of different lengths differ without comparing bytes.
	    if (b.length != bytes.length)
		return false;
	    
	    retval = true;
	    for (int i = 0; retval && (i < bytes.length); i++)
		if (b [i] != bytes [i]) {
		    retval = false;
		    break;
		}
	} else {
	    retval = false;
	}
	return retval;
    }


    // Reverses the XOR encoding of string constants.
    private static String decode(String originalString) {
        char chars[] = originalString.toCharArray();
        int length = chars.length;
        if (length == 0) return originalString;
        int i = 0;
        do {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 'C' : i % 5 == 1 ? '\013' : i % 5 == 2 ? '\034' : i % 5 == 3 ? '7' : 'V'));
            i++;
        } while (i < length);

        return new String(chars);
    }

}
