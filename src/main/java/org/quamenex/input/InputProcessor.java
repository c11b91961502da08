package org.quamenex.input;

import java.io.ByteArrayOutputStream;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetFSM;

/**
 * The keyboard: typing, AID keys, cursor and field keys, and the answers to the host's reads.
 */
public class InputProcessor {
    private final ScreenBuffer screen;
    private final EbcdicTranslator translator;
    private final TelnetFSM fsm;
    private GraphicsPlane graphicsPlane;
    private volatile boolean locked;
    private int lastAid = 0x60; // none

    public InputProcessor(ScreenBuffer screen, EbcdicTranslator translator, TelnetFSM fsm) {
        this.screen = screen;
        this.translator = translator;
        this.fsm = fsm;
    }

    public void setGraphicsPlane(GraphicsPlane graphicsPlane) { this.graphicsPlane = graphicsPlane; }

    /** Types at the cursor; a numeric field takes digits, '.' and '-' only. */
    public void typeCharacter(char c) {
        boolean numeric = screen.isNumeric(screen.getCursorAddress());
        if (!Character.isISOControl(c) && (!numeric || "0123456789.-".indexOf(c) >= 0)) type(translator.toEbcdic(c));
    }

    private boolean type(int ebcdic) {
        int pos = screen.getCursorAddress();
        if (locked || !screen.isInputPosition(pos)) return false;
        screen.setChar(pos, ebcdic);
        screen.setModified(pos, true);
        moveToUnprotected((pos + 1) % screen.getSize());
        return true;
    }

    /** '\t' tabs, '\n' sends Enter, every other character is typed. */
    public void emulateInput(String input) {
        for (char c : input.toCharArray()) {
            if (c == '\t') tab();
            else if (c == '\n') sendAid(0x7D);
            else typeCharacter(c);
        }
    }

    /** Sends an AID (Clear also clears the screen) and locks the keyboard. */
    public void sendAid(int aid) {
        if (locked) return;
        locked = true;
        lastAid = aid;
        if (aid == 0x6D) {
            screen.clear();
            graphicsPlane.clear();
        }
        read(false, false);
    }

    /** Answers Read Buffer (every position) or Read Modified (All): AID, cursor, then the data. */
    public void read(boolean buffer, boolean all) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(lastAid);
        boolean aidOnly = !buffer && !all && (lastAid & 0xF8) == 0x68; // PA1-3: 6C, 6E, 6B; Clear: 6D
        if (!aidOnly) out.writeBytes(ScreenBuffer.encodeAddress(screen.getCursorAddress()));
        for (int p = 0, size = screen.getSize(); p < size && !aidOnly; p++) {
            if (buffer) {
                if (screen.isFieldAttribute(p)) out.write(0x1D);
                out.write(screen.getChar(p));
            } else if (screen.isFieldAttribute(p) && screen.isModified(p)) {
                out.write(0x11);
                out.writeBytes(ScreenBuffer.encodeAddress((p + 1) % size));
                for (int q = (p + 1) % size; !screen.isFieldAttribute(q); q = (q + 1) % size) {
                    if (screen.getChar(q) != 0) out.write(screen.getChar(q));
                }
            }
        }
        fsm.send3270Data(out.toByteArray());
    }

    public void cursorUp() { screen.setCursorAddress(screen.getCursorAddress() - screen.getCols()); }
    public void cursorDown() { screen.setCursorAddress(screen.getCursorAddress() + screen.getCols()); }
    public void cursorLeft() { screen.setCursorAddress(screen.getCursorAddress() - 1); }
    public void cursorRight() { screen.setCursorAddress(screen.getCursorAddress() + 1); }

    public void cursorHome() { moveToUnprotected(0); }

    /** To the first unprotected position from the next row on. */
    public void newline() {
        moveToUnprotected((screen.getCursorAddress() / screen.getCols() + 1) * screen.getCols() % screen.getSize());
    }

    private void moveToUnprotected(int pos) {
        screen.setCursorAddress(screen.isInputPosition(pos) ? pos : screen.nextUnprotectedField(pos));
    }

    public void tab() { screen.setCursorAddress(screen.nextUnprotectedField(screen.getCursorAddress())); }

    /** To the start of this unprotected field, or of the previous one. */
    public void backTab() {
        for (int i = 2, size = screen.getSize(); i <= size + 1; i++) {
            int p = Math.floorMod(screen.getCursorAddress() - i, size);
            if (screen.isFieldAttribute(p) && !screen.isProtected(p)) {
                screen.setCursorAddress(p + 1);
                return;
            }
        }
        screen.setCursorAddress(0);
    }

    /** Nulls every unprotected field, resets its MDT and homes the cursor. */
    public void eraseInput() {
        for (int p = 0; p < screen.getSize(); p++) {
            if (screen.isProtected(p)) continue;
            if (screen.isFieldAttribute(p)) screen.setModified(p, false);
            else screen.setChar(p, 0);
        }
        cursorHome();
    }

    /** Types DUP, then tabs. */
    public void dup() {
        if (type(0x1C)) tab();
    }

    public void fieldMark() { type(0x1E); }

    /** Sends telnet IAC IP. */
    public void attn() { fsm.sendTelnetCommand(0xF4); }

    /** Sends telnet IAC AO. */
    public void sysReq() { fsm.sendTelnetCommand(0xF5); }

    /** Unlocks the keyboard; the WCC's keyboard restore calls it too. */
    public void reset() { locked = false; }
}
