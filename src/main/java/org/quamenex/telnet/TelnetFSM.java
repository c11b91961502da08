/*
 * Runs the telnet layer of a TN3270 session. receive parses one byte at a time, keeping its state
 * across calls, collects 3270 data into records up to IAC EOR, and passes option requests and
 * subnegotiations to handlers that reply at once. The state moves from CONNECTING to
 * CONNECTED_3270 once both EOR directions are agreed without TN3270E, or to CONNECTED_TN3270E
 * after the FUNCTIONS exchange. Every state change runs under this object's lock, so listeners are
 * called while it is held.
 */
package org.quamenex.telnet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quamenex.ConnectionConfig;
import org.quamenex.ConnectionState;
import org.quamenex.datastream.DataStreamProcessor;
import org.quamenex.listener.ConnectionListener;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.screen.ScreenBuffer;

/**
 * Telnet side of the session: parses what the host sends, answers its TN3270E or TN3270
 * negotiation, frames 3270 records and keeps the connection state.
 */
public class TelnetFSM {
    private static final int IAC = 0xFF, DONT = 0xFE, DO = 0xFD, WONT = 0xFC, WILL = 0xFB, SB = 0xFA,
            SE = 0xF0, EOR = 0xEF;
    private static final int BINARY = 0, TTYPE = 24, OPT_EOR = 25, TN3270E = 40;

    private final ConnectionConfig config;
    private final ScreenBuffer screen;
    private final DataStreamProcessor processor;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<ScreenUpdateListener> screenListeners = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();
    private final ByteArrayOutputStream sub = new ByteArrayOutputStream();
    private TelnetConnection connection;
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Telnet byte values double as parser states, so a DO, WILL, DONT or WONT state names the verb
     * whose option byte comes next.
     */
    private int parserState; // 0 in data, else IAC, a verb awaiting its option, SB, or SE for IAC in SB
    /**
     * eorDo is set once the host has sent WILL EOR, and eorWill once it has sent DO EOR. tn3270e
     * is set after this side answers WILL TN3270E and is cleared by a device-type reject.
     */
    private boolean eorDo;
    private boolean eorWill;
    private boolean tn3270e;

    public TelnetFSM(ConnectionConfig config, ScreenBuffer screen, DataStreamProcessor processor) {
        this.config = config;
        this.screen = screen;
        this.processor = processor;
    }

    public void setConnection(TelnetConnection connection) { this.connection = connection; }
    public void addConnectionListener(ConnectionListener listener) { connectionListeners.add(listener); }
    public void addScreenUpdateListener(ScreenUpdateListener listener) { screenListeners.add(listener); }
    public ConnectionState getConnectionState() { return state; }

    /** The socket is open and negotiation starts; a repeated call changes nothing. */
    public synchronized void onConnected() {
        if (state != ConnectionState.DISCONNECTED) return;
        // Clearing the partial record, the parser state and the flags keeps bytes from an earlier
        // session out of the new one.
        record.reset();
        parserState = 0;
        eorDo = eorWill = tn3270e = false;
        setState(ConnectionState.CONNECTING);
    }

    public synchronized void onDisconnect() { setState(ConnectionState.DISCONNECTED); }

    public synchronized void receive(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            switch (parserState) {
                case 0 -> {
                    if (b == IAC) parserState = IAC;
                    else record.write(b);
                }
                case IAC -> {
                    // Only SB and the four verbs start a longer sequence; any other command after
                    // IAC ends there.
                    parserState = b == SB || b >= WILL && b <= DONT ? b : 0;
                    sub.reset();
                    // IAC IAC is a data byte 0xFF, and IAC EOR closes the record. Resetting sub
                    // above empties it before each subnegotiation.
                    if (b == IAC) record.write(b);
                    if (b == EOR) endOfRecord();
                }
                case SB -> {
                    if (b == IAC) parserState = SE;
                    else sub.write(b);
                }
                case SE -> {
                    // Inside a subnegotiation IAC SE ends it, and IAC followed by any other byte
                    // keeps that byte, so IAC IAC stores one 0xFF.
                    parserState = b == SE ? 0 : SB;
                    // ISO-8859-1 turns each byte into one char, so the handlers can compare
                    // against string literals.
                    if (b == SE) subnegotiation(sub.toString(StandardCharsets.ISO_8859_1));
                    else sub.write(b);
                }
                default -> {
                    negotiate(parserState, b);
                    parserState = 0;
                }
            }
        }
    }

    private void negotiate(int verb, int option) {
        boolean agreed = option == BINARY || option == OPT_EOR;
        if (verb == DO) {
            // DO is accepted for BINARY, EOR and TTYPE, and for TN3270E only when the config
            // enables it; every other option gets WONT.
            boolean will = agreed || option == TTYPE || option == TN3270E && config.isTn3270eEnabled();
            send("\u00FF" + (char) (will ? WILL : WONT) + (char) option);
            eorWill |= option == OPT_EOR;
            tn3270e |= will && option == TN3270E;
        } else if (verb == WILL) {
            send("\u00FF" + (char) (agreed ? DO : DONT) + (char) option);
            eorDo |= option == OPT_EOR;
        }
        // Example: DO TTYPE, DO EOR and WILL EOR, in any order, reach CONNECTED_3270 on the last
        // of them. DONT and WONT get no answer but still pass through this check.
        if (eorDo && eorWill && !tn3270e && state == ConnectionState.CONNECTING) {
            setState(ConnectionState.CONNECTED_3270);
        }
    }

    private void subnegotiation(String s) {
        String type = config.getEffectiveTerminalType();
        // A null LU name leaves the CONNECT part out of the device-type request.
        String lu = config.getLuName() != null ? "\1" + config.getLuName() : ""; // CONNECT lu
        if (s.equals("\30\1")) { // TTYPE SEND
            sendSub("\30\0" + type); // TTYPE IS
        } else if (s.equals("(\10\2")) { // TN3270E SEND DEVICE-TYPE
            sendSub("(\2\7" + type + lu); // DEVICE-TYPE REQUEST
        } else if (s.startsWith("(\2\4")) { // DEVICE-TYPE IS
            sendSub("(\3\7\4"); // FUNCTIONS REQUEST SYSREQ
        } else if (s.startsWith("(\2\6")) { // DEVICE-TYPE REJECT
            // After a reject the 3270 state can still be reached, but only from a later call to
            // negotiate.
            tn3270e = false;
            send("\u00FF\u00FC("); // WONT TN3270E
        } else if (s.startsWith("(\3\4")) { // FUNCTIONS IS
            setState(ConnectionState.CONNECTED_TN3270E);
        }
    }

    private void endOfRecord() { // in TN3270E only 3270-DATA and SSCP-LU-DATA go on, without the header
        byte[] data = record.toByteArray();
        record.reset();
        if (state == ConnectionState.CONNECTED_TN3270E) {
            // Records shorter than the 5-byte header, or of any other data type, are dropped.
            if (data.length < 5 || data[0] != 0x00 && data[0] != 0x07) return;
            data = Arrays.copyOfRange(data, 5, data.length);
        }
        processor.process(data);
    }

    /** Sends one 3270 record: TN3270E header in that mode, IAC doubled, IAC EOR. */
    public void send3270Data(byte[] data) {
        // Example: data 7D FF in 3270 mode goes out as 7D FF FF FF EF.
        String header = state == ConnectionState.CONNECTED_TN3270E ? "\0\0\0\0\0" : "";
        send(header + new String(data, StandardCharsets.ISO_8859_1).replace("\u00FF", "\u00FF\u00FF") + "\u00FF\u00EF");
    }

    public void sendTelnetCommand(int command) {
        send("\u00FF" + (char) command);
    }

    private void sendSub(String body) {
        send("\u00FF\u00FA" + body + "\u00FF\u00F0"); // IAC SB ... IAC SE
    }

    private void send(String bytes) { // one ISO-8859-1 char a byte
        if (connection != null) connection.write(bytes.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void setState(ConnectionState newState) { // a session that starts begins with a blank screen
        if (state == newState) return;
        state = newState;
        // Entering either connected state clears the screen and tells this FSM's screen listeners
        // before the connection listeners.
        if (newState == ConnectionState.CONNECTED_3270 || newState == ConnectionState.CONNECTED_TN3270E) {
            screen.clear();
            screenListeners.forEach(listener -> listener.screenUpdated(screen));
        }
        connectionListeners.forEach(listener -> listener.connectionStateChanged(newState));
    }
}
