/*
 * Keeps the screen as a row-major array of byte codes and a parallel flag array that marks
 * field-attribute positions, plus the cursor. A position's field properties come from the nearest
 * attribute at or before it, found by a backward search that wraps. The input checks and field
 * navigation build on these lookups. Static helpers convert buffer addresses to and from the
 * 12-bit and 14-bit wire forms.
 */
package org.quamenex.screen;

import java.util.Arrays;

import org.quamenex.TerminalModel;
import org.quamenex.charset.EbcdicTranslator;

/**
 * The 3270 screen: EBCDIC codes, the positions that hold field attributes, and the cursor.
 */
public class ScreenBuffer {
    private final EbcdicTranslator translator;
    private final int rows;
    private final int cols;
    private final int[] codes;
    private final boolean[] attributes;
    private int cursor;

    public ScreenBuffer(TerminalModel model, EbcdicTranslator translator) {
        this.translator = translator;
        this.rows = model.getRows();
        this.cols = model.getCols();
        this.codes = new int[rows * cols];
        this.attributes = new boolean[rows * cols];
    }

    public int getRows() { return rows; }
    public int getCols() { return cols; }
    public int getSize() { return codes.length; }
    public int getCursorAddress() { return cursor; }
    /**
     * floorMod wraps both ways: on a 1920-position screen -1 becomes 1919 and 1920 becomes 0.
     */
    public void setCursorAddress(int address) { cursor = Math.floorMod(address, codes.length); }

    public synchronized void clear() {
        Arrays.fill(codes, 0);
        Arrays.fill(attributes, false);
        cursor = 0;
    }

    public int getChar(int pos) { return codes[pos]; } // an EBCDIC code or a field attribute
    public boolean isFieldAttribute(int pos) { return attributes[pos]; }

    public void setChar(int pos, int ebcdic) {
        codes[pos] = ebcdic & 0xFF;
        // Writing a character over an attribute position removes that field.
        attributes[pos] = false;
    }

    public void startField(int pos, int attribute) {
        codes[pos] = attribute & 0xFF;
        attributes[pos] = true;
    }

    private int fieldStart(int pos) { // the governing attribute's address, or -1 on an unformatted screen
        for (int i = 0; i < codes.length; i++) {
            // The search starts at pos itself, so an attribute position governs itself.
            int p = Math.floorMod(pos - i, codes.length);
            if (attributes[p]) return p;
        }
        return -1;
    }

    public boolean isProtected(int pos) { return hasAttribute(pos, 0x20); }
    public boolean isNumeric(int pos) { return hasAttribute(pos, 0x10); }
    public boolean isModified(int pos) { return hasAttribute(pos, 0x01); } // MDT
    /**
     * On an unformatted screen every position counts as input, because hasAttribute is false when
     * there is no field.
     */
    public boolean isInputPosition(int pos) { return !attributes[pos] && !isProtected(pos); }

    private boolean hasAttribute(int pos, int bits) {
        int start = fieldStart(pos);
        return start >= 0 && (codes[start] & bits) != 0;
    }

    public void setModified(int pos, boolean modified) {
        int start = fieldStart(pos);
        // With no field on the screen, the MDT change is dropped.
        if (start >= 0) codes[start] = modified ? codes[start] | 0x01 : codes[start] & ~0x01;
    }

    /** First position of the next unprotected field, searching from pos on (wrapping); 0 when none. */
    public int nextUnprotectedField(int pos) {
        for (int i = 0; i < codes.length; i++) {
            int p = (pos + i) % codes.length;
            // An attribute at pos itself counts, and the result is the position after it: an
            // unprotected attribute at 1919 of 1920 gives 0.
            if (attributes[p] && (codes[p] & 0x20) == 0) return (p + 1) % codes.length;
        }
        return 0;
    }

    /** The rows joined by '\n', attribute positions and nulls as spaces. */
    public synchronized String getText() {
        StringBuilder text = new StringBuilder(getRowText(0));
        for (int row = 1; row < rows; row++) text.append('\n').append(getRowText(row));
        return text.toString();
    }

    public synchronized String getRowText(int row) {
        char[] line = new char[cols];
        for (int col = 0, p = row * cols; col < cols; col++, p++) {
            line[col] = attributes[p] || codes[p] == 0 ? ' ' : translator.toUnicode(codes[p]);
        }
        return new String(line);
    }

    /** Encodes a buffer address: 12-bit below 4096, else 14-bit. */
    public static byte[] encodeAddress(int address) {
        // The shown models top out at 27x132 = 3564 positions, below 4096.
        if (address >= 4096) return new byte[] {(byte) (address >> 8 & 0x3F), (byte) address};
        // Each 6-bit half becomes one byte: 80 splits into 1 and 16, which are coded as 0xC1 and
        // 0x50.
        return new byte[] {code(address >> 6), code(address & 0x3F)};
    }

    private static byte code(int bits) {
        int low = bits & 0x0F;
        // Every result has 0x40 set, so a 12-bit address never begins with the 00 top bits that
        // decodeAddress reads as 14-bit.
        return (byte) (low > 9 || bits == 0x21 || low == 0 && bits != 0x30 ? bits | 0x40 : bits | 0xC0);
    }

    /** Decodes a buffer address: 14-bit when the top two bits are 00, else 12-bit. */
    public static int decodeAddress(int first, int second) {
        if ((first & 0xC0) == 0) return (first & 0x3F) << 8 | second & 0xFF;
        // Example: C1 50 gives 1 << 6 | 16 = 80, while 13 88 takes the 14-bit path and gives 5000.
        return (first & 0x3F) << 6 | second & 0x3F;
    }
}
