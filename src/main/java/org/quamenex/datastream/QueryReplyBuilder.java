package org.quamenex.datastream;

import java.io.ByteArrayOutputStream;

import org.quamenex.graphics.GraphicsMode;

/**
 * Builds the answer to a Read Partition Query: AID 0x88, then one query reply a capability.
 */
public class QueryReplyBuilder {
    private final int rows;
    private final int cols;
    private GraphicsMode graphicsMode = GraphicsMode.NONE;

    public QueryReplyBuilder(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    public void setGraphicsMode(GraphicsMode graphicsMode) { this.graphicsMode = graphicsMode; }

    public byte[] build() {
        boolean graphics = graphicsMode == GraphicsMode.BOTH;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x88);
        reply(out, 0x80, graphics ? new int[] {0x80, 0x81, 0xA6, 0xB4, 0xB6} : new int[] {0x80, 0x81, 0xA6});
        // Usable Area: 12/14-bit addressing, width, height, resolution, cell size, buffer size
        reply(out, 0x81, 0x01, 0, 0, cols, 0, rows, 0x01, 0, 0x0A, 0x02, 0xE5, 0, 0x02, 0, 0x6F, 0x09, 0x0C,
                rows * cols >> 8, rows * cols);
        // Implicit Partition: default 80x24, alternate the model's size
        reply(out, 0xA6, 0, 0, 0x0B, 0x01, 0, 0, 80, 0, 24, 0, cols, 0, rows);
        if (graphics) {
            reply(out, 0xB4, 0, 0x08); // Graphic Color: eight colours
            reply(out, 0xB6, 0, 0); // Graphic Symbol Sets
        }
        return out.toByteArray();
    }

    private static void reply(ByteArrayOutputStream out, int queryCode, int... body) {
        out.writeBytes(new byte[] {0, (byte) (body.length + 4), (byte) 0x81, (byte) queryCode});
        for (int b : body) out.write(b);
    }
}
