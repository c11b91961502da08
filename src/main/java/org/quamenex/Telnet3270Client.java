package org.quamenex;

import java.io.IOException;
import java.util.logging.Logger;

import javax.net.ssl.SSLSession;

import org.quamenex.charset.EbcdicTranslator;
import org.quamenex.datastream.DataStreamProcessor;
import org.quamenex.graphics.GocaDecoder;
import org.quamenex.graphics.GraphicsPlane;
import org.quamenex.graphics.ProgramSymbolManager;
import org.quamenex.input.InputProcessor;
import org.quamenex.listener.ConnectionListener;
import org.quamenex.listener.ScreenUpdateListener;
import org.quamenex.screen.ScreenBuffer;
import org.quamenex.telnet.TelnetConnection;
import org.quamenex.telnet.TelnetFSM;
import org.quamenex.tls.TlsCertificateVerifier;

/**
 * High-level public API for the lib3270 TN3270 client.
 * Usage:
 * <pre>
 *   Telnet3270Client client = new Telnet3270Client(new ConnectionConfig("host", 23));
 *   client.connect();
 *   client.typeString("user\t");
 *   client.sendEnter();
 *   ScreenBuffer screen = client.getScreenBuffer();
 *   client.disconnect();
 * </pre>
 */
public class Telnet3270Client {
    private static final Logger log = Logger.getLogger(Telnet3270Client.class.getName());

    private final ConnectionConfig config;
    private final EbcdicTranslator translator;
    private final ScreenBuffer screenBuffer;
    private final DataStreamProcessor dsProcessor;
    private final TelnetFSM fsm;
    private final InputProcessor inputProcessor;

    private TelnetConnection connection;

    /**
     * Construction order follows the dependencies: the screen needs the translator, the processor
     * needs the screen, the FSM needs the processor, and input needs the FSM.
     */
    public Telnet3270Client(ConnectionConfig config) {
        this.config = config;
        this.translator = new EbcdicTranslator();
        // The model is read once here, so changing it on the config later does not resize this
        // buffer.
        this.screenBuffer = new ScreenBuffer(config.getModel(), translator);
        this.dsProcessor = new DataStreamProcessor(screenBuffer, translator);
        // The graphics mode is copied once at construction, and later config changes are not
        // forwarded by this class.
        this.dsProcessor.getQueryReplyBuilder().setGraphicsMode(config.getGraphicsMode());
        this.fsm = new TelnetFSM(config, screenBuffer, dsProcessor);
        this.inputProcessor = new InputProcessor(screenBuffer, translator, fsm);

        // Wire output path: DataStreamProcessor → FSM
        dsProcessor.setOutputSender(fsm::send3270Data);
        // Wire reverse reference to the input processor
        dsProcessor.setInputProcessor(inputProcessor);
        // Input and the data stream processor share one graphics plane instance.
        inputProcessor.setGraphicsPlane(dsProcessor.getGraphicsPlane());
    }

    /**
     * Connect to the host.
     */
    public void connect() throws IOException {
        log.info("Connecting to " + config.getHost() + ":" + config.getPort() + " model=" + config.getModel());
        // Every connect builds a fresh TelnetConnection from the current config, so TLS settings
        // changed since the last call take effect. The FSM gets the connection before it opens.
        disconnect(); // closes the connection of an earlier connect(), if any
        connection = new TelnetConnection(config, fsm);
        fsm.setConnection(connection);
        connection.connect();
        // Runs only if connect() returned normally. On an IOException the field still holds the
        // unopened connection, and isConnected() reports its state.
        fsm.onConnected();
    }

    /**
     * Disconnect from the host.
     */
    public void disconnect() {
        // Repeated calls are harmless. fsm.onDisconnect() runs even when no connect happened.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        fsm.onDisconnect();
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public void addConnectionListener(ConnectionListener listener) {
        fsm.addConnectionListener(listener);
    }

    public void addScreenUpdateListener(ScreenUpdateListener listener) {
        // The listener is registered with both sources, so it can receive updates from either.
        fsm.addScreenUpdateListener(listener);
        dsProcessor.addScreenUpdateListener(listener);
    }

    // === Screen Access ===

    public ScreenBuffer getScreenBuffer() {
        return screenBuffer;
    }

    public EbcdicTranslator getTranslator() {
        return translator;
    }

    public ConnectionState getConnectionState() {
        return fsm.getConnectionState();
    }

    public InputProcessor getInputProcessor() {
        return inputProcessor;
    }

    public DataStreamProcessor getDataStreamProcessor() {
        return dsProcessor;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    /**
     * Set a custom TLS certificate verifier.
     */
    public void setTlsCertificateVerifier(TlsCertificateVerifier verifier) {
        // Stored on the shared config, which only the next connect() passes to a new
        // TelnetConnection.
        this.config.setCertificateVerifier(verifier);
    }

    /**
     * Get the SSL session (null if not connected via TLS).
     */
    public SSLSession getSslSession() {
        return connection != null ? connection.getSslSession() : null;
    }

    // === Convenience Input Methods ===

    /**
     * Type a character at the current cursor position.
     */
    public void typeCharacter(char c) {
        inputProcessor.typeCharacter(c);
    }

    /**
     * Type a string at the current cursor position.
     */
    public void typeString(String text) {
        // Each character goes through typeCharacter separately, so control characters such as tab
        // are not routed to tab(). A null text throws NullPointerException.
        for (char c : text.toCharArray()) {
            inputProcessor.typeCharacter(c);
        }
    }

    /** Pass an input string to the input processor for emulation. */
    public void emulateInput(String input) {
        inputProcessor.emulateInput(input);
    }

    /**
     * Send the Enter key (sends typed data to host).
     */
    public void sendEnter() {
        inputProcessor.sendAid(0x7D); // Enter
    }

    /**
     * Send a PF key (1-24).
     */
    public void sendPF(int key) {
        // The AID codes are not contiguous across PF1-24, so a table is needed rather than
        // arithmetic.
        int aid = switch (key) {
            case 1 -> 0xF1;
            case 2 -> 0xF2;
            case 3 -> 0xF3;
            case 4 -> 0xF4;
            case 5 -> 0xF5;
            case 6 -> 0xF6;
            case 7 -> 0xF7;
            case 8 -> 0xF8;
            case 9 -> 0xF9;
            case 10 -> 0x7A;
            case 11 -> 0x7B;
            case 12 -> 0x7C;
            case 13 -> 0xC1;
            case 14 -> 0xC2;
            case 15 -> 0xC3;
            case 16 -> 0xC4;
            case 17 -> 0xC5;
            case 18 -> 0xC6;
            case 19 -> 0xC7;
            case 20 -> 0xC8;
            case 21 -> 0xC9;
            case 22 -> 0x4A;
            case 23 -> 0x4B;
            case 24 -> 0x4C;
            default -> -1;
        };
        // Keys outside 1-24 send nothing and raise no error.
        if (aid >= 0) {
            inputProcessor.sendAid(aid);
        }
    }

    /**
     * Send a PA key (1-3).
     */
    public void sendPA(int key) {
        int aid = switch (key) {
            case 1 -> 0x6C;
            case 2 -> 0x6E;
            case 3 -> 0x6B;
            default -> -1;
        };
        // Keys outside 1-3 are ignored silently.
        if (aid >= 0) {
            inputProcessor.sendAid(aid);
        }
    }

    /**
     * Send the Clear key.
     */
    public void sendClear() {
        inputProcessor.sendAid(0x6D); // Clear
    }

    // === Convenience Navigation Methods ===

    public void cursorUp() { inputProcessor.cursorUp(); }
    public void cursorDown() { inputProcessor.cursorDown(); }
    public void cursorLeft() { inputProcessor.cursorLeft(); }
    public void cursorRight() { inputProcessor.cursorRight(); }
    public void cursorHome() { inputProcessor.cursorHome(); }
    public void tab() { inputProcessor.tab(); }
    public void backTab() { inputProcessor.backTab(); }
    public void newline() { inputProcessor.newline(); }
    public void eraseInput() { inputProcessor.eraseInput(); }
    public void dup() { inputProcessor.dup(); }
    public void fieldMark() { inputProcessor.fieldMark(); }
    public void attn() { inputProcessor.attn(); }
    public void sysReq() { inputProcessor.sysReq(); }
    public void reset() { inputProcessor.reset(); }

    /**
     * Get the program symbol manager.
     */
    public ProgramSymbolManager getProgramSymbolManager() {
        return dsProcessor.getProgramSymbolManager();
    }

    /**
     * Get the GOCA graphics plane.
     */
    public GraphicsPlane getGraphicsPlane() {
        return dsProcessor.getGraphicsPlane();
    }

    /**
     * Get the GOCA decoder.
     */
    public GocaDecoder getGocaDecoder() {
        return dsProcessor.getGocaDecoder();
    }
}
