/*
 * Applies each 3270 record from the host to the screen buffer, the graphics plane and the
 * programmed symbols, and answers reads and queries through the input processor or the output
 * sender. process chooses by the command byte. A write walks its orders from the cursor with a
 * wrapping buffer address. Structured fields are split by length and handed to the query builder,
 * the symbol manager or the GOCA decoder. The input processor and output sender have to be set
 * before records that use them arrive.
 */
package org.quamenex.datastream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.graphics.GocaDecoder;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.graphics.ProgramSymbolManager;
import org.quamenex.input.InputProcessor;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.screen.ScreenBuffer;

/**
 * Applies the host's 3270 records (commands, WCC, orders, structured fields) to the screen.
 */
public class DataStreamProcessor {
    private final ScreenBuffer screen;
    private final QueryReplyBuilder queryReplyBuilder;
    private final GraphicsPlane graphicsPlane = new GraphicsPlane();
    private final GocaDecoder gocaDecoder;
    private final ProgramSymbolManager programSymbolManager = new ProgramSymbolManager();
    private final List<ScreenUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private Consumer<byte[]> outputSender;
    private InputProcessor inputProcessor;

    public DataStreamProcessor(ScreenBuffer screen, EbcdicTranslator translator) {
        this.screen = screen;
        this.queryReplyBuilder = new QueryReplyBuilder(screen.getRows(), screen.getCols());
        this.gocaDecoder = new GocaDecoder(graphicsPlane, translator);
    }

    public void setOutputSender(Consumer<byte[]> outputSender) { this.outputSender = outputSender; }
    public void setInputProcessor(InputProcessor inputProcessor) { this.inputProcessor = inputProcessor; }
    public void addScreenUpdateListener(ScreenUpdateListener listener) { listeners.add(listener); }
    public QueryReplyBuilder getQueryReplyBuilder() { return queryReplyBuilder; }
    public GraphicsPlane getGraphicsPlane() { return graphicsPlane; }
    public GocaDecoder getGocaDecoder() { return gocaDecoder; }
    public ProgramSymbolManager getProgramSymbolManager() { return programSymbolManager; }

    /** Applies one record from the host, then tells the screen listeners. */
    public void process(byte[] record) {
        // The screen's lock keeps one record's changes whole against the screen's synchronized
        // clear and text reads; listeners run after the lock is released.
        synchronized (screen) {
            // An empty record gives -1 and falls to the default; each command is accepted under
            // either of its two codes.
            switch (record.length > 0 ? record[0] & 0xFF : -1) {
                case 0xF1, 0x01 -> write(record); // W
                case 0xF5, 0x05, 0x7E, 0x0D -> { // EW, EWA
                    screen.clear();
                    graphicsPlane.clear();
                    write(record);
                }
                case 0x6F, 0x0F -> { // EAU
                    inputProcessor.eraseInput();
                    inputProcessor.reset();
                }
                case 0xF2, 0x02 -> inputProcessor.read(true, false); // RB
                case 0xF6, 0x06 -> inputProcessor.read(false, false); // RM
                case 0x6E, 0x0E -> inputProcessor.read(false, true); // RMA
                case 0xF3, 0x11 -> structuredFields(record);
                default -> { } // not a 3270 command
            }
        }
        listeners.forEach(listener -> listener.screenUpdated(screen));
    }

    private void write(byte[] r) {
        int wcc = r[1];
        int size = screen.getSize();
        // WCC bit 0x01 clears every field's modified bit before any order runs.
        for (int p = 0; p < size && (wcc & 0x01) != 0; p++) { // reset MDT
            if (screen.isFieldAttribute(p)) screen.setModified(p, false);
        }
        int ba = screen.getCursorAddress();
        // The update wraps ba after each order: SF at 1919 on a 1920-position screen leaves 1920,
        // which becomes 0.
        for (int i = 2; i < r.length; ba %= size) {
            int order = r[i++] & 0xFF;
            switch (order) {
                case 0x1D -> screen.startField(ba++, r[i++]); // SF
                case 0x29, 0x2C -> { // SFE, MF: pair type C0 is the field attribute
                    // MF starts from the attribute already at ba and changes it only when ba holds
                    // one, while SFE starts from 0 and always makes a field. Each pair is a type
                    // byte and a value byte.
                    int attribute = order == 0x2C ? screen.getChar(ba) : 0;
                    for (int pairs = r[i++]; pairs > 0; pairs--, i += 2) {
                        if (r[i] == (byte) 0xC0) attribute = r[i + 1];
                    }
                    if (order == 0x29 || screen.isFieldAttribute(ba)) screen.startField(ba, attribute);
                    ba++;
                }
                case 0x11 -> { // SBA
                    ba = address(r, i);
                    i += 2;
                }
                case 0x28 -> i += 2; // SA
                case 0x13 -> screen.setCursorAddress(ba); // IC
                case 0x05 -> ba = screen.nextUnprotectedField(ba); // PT
                case 0x3C, 0x12 -> { // RA (a character, maybe after GE), EUA: up to a stop address
                    int stop = address(r, i);
                    i += 2;
                    int c = 0;
                    if (order == 0x3C) {
                        if (r[i] == 0x08) i++;
                        c = r[i++];
                    }
                    // The do-while writes at least once, so a stop equal to ba fills every
                    // position: ba 10 with stop 10 writes all of them and ends back at 10. RA
                    // skips a GE prefix, and EUA only nulls input positions.
                    do {
                        if (order == 0x3C || screen.isInputPosition(ba)) screen.setChar(ba, c);
                        ba = (ba + 1) % size;
                    } while (ba != stop);
                }
                // Any other byte is a character; GE (0x08) writes the byte after it instead.
                default -> screen.setChar(ba++, order == 0x08 ? r[i++] : order); // GE or a character
            }
        }
        // WCC bit 0x02 unlocks the keyboard only after every order has been applied.
        if ((wcc & 0x02) != 0) inputProcessor.reset();
    }

    private int address(byte[] r, int i) {
        return ScreenBuffer.decodeAddress(r[i], r[i + 1]) % screen.getSize();
    }

    /** Each structured field: 2-byte length (0: the rest of the record), ID, data. */
    private void structuredFields(byte[] r) {
        for (int i = 1, length; i + 3 <= r.length; i += length) {
            length = (r[i] & 0xFF) << 8 | r[i + 1] & 0xFF;
            // A length below 3, including 0, runs the field to the record's end and so ends the
            // loop. Example: 00 05 01 FF 02 is a Read Partition of type 02 and is answered with a
            // query reply.
            if (length < 3) length = r.length - i;
            if (r[i + 2] == 0x01 && (r[i + 4] == 0x02 || r[i + 4] == 0x03)) { // Read Partition Query (List)
                outputSender.accept(queryReplyBuilder.build());
            } else if (r[i + 2] == 0x06) { // Load Programmed Symbols
                programSymbolManager.load(r, i + 3, length - 3);
            } else if (r[i + 2] == 0x0F && r[i + 3] == 0x0F) { // Object Data: partition, flags, GOCA orders
                // GOCA orders begin six bytes in, after the 2-byte length, the 2-byte ID, the
                // partition and the flags.
                gocaDecoder.decode(r, i + 6, length - 6);
            }
        }
    }
}
