/*
 * Stand-in for the platform's hex dump encoder, used by the debug output:
 * prints 16 bytes a line as an offset, the bytes in hex and their ASCII form.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int line = 0; line < data.length; line += 16) {
            String offset = Integer.toHexString(0x10000 | line).substring(1);
            sb.append(offset).append(": ");
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    sb.append(Integer.toHexString(0x100 | (data[i] & 0xff)).substring(1).toUpperCase());
                    sb.append(' ');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ');
            for (int i = line; i < line + 16 && i < data.length; i++) {
                int c = data[i] & 0xff;
                sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
            }
            sb.append('\n');
        }
        out.write(sb.toString().getBytes("ISO-8859-1"));
    }
}
