package org.quamenex.graphics;

import org.quamenex.charset.EbcdicTranslator;

/**
 * Decodes GOCA drawing orders into a graphics plane, keeping the current colour and position.
 */
public class GocaDecoder {
    private final GraphicsPlane plane;
    private final EbcdicTranslator translator;
    private int color;
    private int x;
    private int y;

    public GocaDecoder(GraphicsPlane plane, EbcdicTranslator translator) {
        this.plane = plane;
        this.translator = translator;
    }

    public void decode(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; ) {
            int code = data[i] & 0xFF;
            if (code == 0x00 || code >= 0x08 && code <= 0x0F) { // GNOP1, two-byte orders; GSCOL sets the colour
                if (code == 0x0A) color = data[i + 1] & 0xFF;
                i += code == 0x00 ? 1 : 2;
                continue;
            }
            int p = i + 2; // long format: code, length, data
            i = p + (data[i + 1] & 0xFF);
            if (code == 0x21 || code == 0xC1 || code == 0xC3) { // GSCP, GLINE, GCHST: a position first
                x = word(data, p);
                y = word(data, p + 2);
                p += 4;
            }
            if ((code | 0x40) == 0xC1) { // GLINE, GCLINE: a line from the position through the points
                int[] points = new int[2 + (i - p) / 2];
                points[0] = x;
                points[1] = y;
                for (int k = 2; k < points.length; p += 2) points[k++] = word(data, p);
                x = points[points.length - 2];
                y = points[points.length - 1];
                plane.add(new GraphicsPlane.Element(color, points, null));
            } else if ((code | 0x40) == 0xC3) { // GCHST, GCCHST: text at the position
                StringBuilder text = new StringBuilder();
                while (p < i) text.append(translator.toUnicode(data[p++]));
                plane.add(new GraphicsPlane.Element(color, new int[] {x, y}, text.toString()));
            }
        }
    }

    private static int word(byte[] data, int p) {
        return (short) ((data[p] & 0xFF) << 8 | data[p + 1] & 0xFF);
    }
}
