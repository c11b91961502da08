/*
 * Maps single bytes of code page 037 to Unicode characters and back, using two 256-entry tables
 * built once from the JDK's IBM037 charset.
 */
package org.quamenex.charset;

import java.nio.charset.Charset;

/**
 * Translates between EBCDIC (code page 037) and Unicode.
 */
public class EbcdicTranslator {
    private static final char[] TO_UNICODE = new char[256];
    private static final int[] TO_EBCDIC = new int[256];

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        String text = new String(all, Charset.forName("IBM037"));
        for (int i = 0; i < 256; i++) {
            TO_UNICODE[i] = text.charAt(i);
            // Only characters below 256 get a reverse entry; a Latin-1 character the code page
            // never yields keeps the default 0.
            if (text.charAt(i) < 256) TO_EBCDIC[text.charAt(i)] = i;
        }
    }

    public char toUnicode(int ebcdic) {
        return TO_UNICODE[ebcdic & 0xFF];
    }

    public int toEbcdic(char c) {
        return c < 256 ? TO_EBCDIC[c] : 0x6F; // '?' where code page 037 has none
    }
}
