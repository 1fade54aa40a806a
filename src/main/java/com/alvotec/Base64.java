package com.alvotec;

import java.util.Arrays;

/**
 * Standard Base64 encoder. Output is only the alphabet, '=' padding and, when chunked, CRLF line
 * breaks.
 */
public class Base64 {

    /**
     * A character's index in this table is its 6-bit value.
     */
    private static final char[] encodingTable =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * decodingTable maps each character to its Base64 value, or -1 if the
     * character is not part of the Base64 alphabet
     */
    private static final int[] decodingTable = new int[256];

    static {
        Arrays.fill(decodingTable, -1);
        for (int i = 0, iS = encodingTable.length; i < iS; i++) {
            // Every alphabet character is below 256, so it can index the table directly.
            decodingTable[encodingTable[i]] = i;
        }
        // Padding maps to 0 rather than -1, so '=' counts as zero bits. Only chars below 256 have
        // entries.
        decodingTable['='] = 0;
    }

    public static final char[] encode(byte[] input, boolean isChunked) {
        // Null and empty input both give an empty array.
        int iLen = (input != null) ? input.length : 0;
        if (iLen == 0) return new char[0];

        // For example, 5 bytes give eLen = 3: one full group, then 2 bytes are left.
        int eLen = (iLen / 3) * 3;                            // Length of even 24-bits.
        // Four chars per started group of three bytes. For example, 5 bytes give ((4 / 3) + 1) * 4
        // = 8 chars.
        int cCnt = (((iLen - 1) / 3) + 1) << 2;               // Returned character count
        // Two chars for CRLF per full 76-char line, none after the last. For example, 152 chars
        // give (151 / 76) * 2 = 2 extra.
        int dLen = cCnt + (isChunked ? ((cCnt - 1) / 76) << 1 : 0);        // Length of returned array

        char[] dArr = new char[dLen];

        // Encode even 24-bits
        for (int s = 0, d = 0, cc = 0; s < eLen;) {

            // Copy next three bytes into lower 24 bits of int, paying attension to sign.
            int i = (input[s++] & 0xff) << 16 | (input[s++] & 0xff) << 8 | (input[s++] & 0xff);

            // Encode the int into four chars
            dArr[d++] = encodingTable[(i >>> 18) & 0x3f];
            dArr[d++] = encodingTable[(i >>> 12) & 0x3f];
            dArr[d++] = encodingTable[(i >>> 6) & 0x3f];
            dArr[d++] = encodingTable[i & 0x3f];

            // Add optional line chunking
            if (isChunked && (++cc == 19) && (d < dLen - 2)) {
                // A line ends after 19 groups (76 chars). The d < dLen - 2 test keeps a CRLF from
                // following the last line.
                dArr[d++] = '\r';
                dArr[d++] = '\n';
                cc = 0;
            }
        }

        // Pad and encode last bits if source isn't an even 24 bits.
        int left = iLen - eLen; // 0 - 2.
        // Leftover bytes form an 18-bit value split into three 6-bit parts. For example, the
        // single byte 0xFF gives 0x3FC00, which encodes as "/w==".
        if (left > 0) {
            // Prepare the int
            int i = ((input[eLen] & 0xff) << 10) | (left == 2 ? ((input[iLen - 1] & 0xff) << 2) : 0);

            // Set last four chars
            dArr[dLen - 4] = encodingTable[i >> 12];
            dArr[dLen - 3] = encodingTable[(i >>> 6) & 0x3f];
            // With one leftover byte only two chars carry bits, so the third is padding.
            dArr[dLen - 2] = left == 2 ? encodingTable[i & 0x3f] : '=';
            dArr[dLen - 1] = '=';
        }
        return dArr;
    }

    public static final String encodeToString(byte[] input, boolean isChunked) {
        return new String(encode(input, isChunked));
    }

}
