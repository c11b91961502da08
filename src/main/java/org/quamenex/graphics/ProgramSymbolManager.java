package org.quamenex.graphics;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Programmed symbol sets that the host loads, one 9x12 bitmap (2 bytes a row) a code point.
 */
public class ProgramSymbolManager {
    private final Map<Integer, byte[]> symbols = new ConcurrentHashMap<>();

    /** Loads a Load Programmed Symbols field: flags, LCID, first code point, type, then the bitmaps. */
    public void load(byte[] data, int offset, int length) {
        int lcid = data[offset + 1] & 0xFF;
        int codePoint = data[offset + 2] & 0xFF;
        for (int p = offset + 4; p + 24 <= offset + length; p += 24) {
            symbols.put(lcid << 8 | codePoint++, Arrays.copyOfRange(data, p, p + 24));
        }
    }

    /** The bitmap, or null when not loaded. */
    public byte[] getSymbol(int lcid, int codePoint) {
        return symbols.get(lcid << 8 | codePoint);
    }
}
