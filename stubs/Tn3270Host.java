/*
 * Stand-in for a mainframe TN3270 host, not a real one: java stubs/Tn3270Host.java [port] [--plain] [--tls].
 * One client at a time: it negotiates, queries, draws a screen with one input field and answers each
 * record with a line built from it. Bytes travel as ISO-8859-1 strings.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;

public class Tn3270Host {
    private static final Charset EBCDIC = Charset.forName("IBM037");
    private static final Charset BYTES = Charset.forName("ISO-8859-1");
    private static final char IAC = 0xFF, SB = 0xFA, SE = 0xF0, EOR = 0xEF, WILL = 0xFB, PROTECTED = 0x60;

    /** Every record received, without the TN3270E header. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public final AtomicInteger nops = new AtomicInteger();
    private final ServerSocket server;
    private final boolean plain;
    private volatile Socket socket;
    private DataInputStream in;
    private boolean tn3270e;
    private String data;
    private String type;
    private String lu;
    private int cols;

    public Tn3270Host(int port, boolean plain, boolean tls) throws IOException {
        this.plain = plain;
        System.setProperty("javax.net.ssl.keyStore", "stubs/host.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        server = tls ? SSLServerSocketFactory.getDefault().createServerSocket() : new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws IOException {
        List<String> options = List.of(args);
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 3270;
        System.out.println("Serving port " + port);
        new Tn3270Host(port, options.contains("--plain"), options.contains("--tls")).serve();
    }

    public int getPort() { return server.getLocalPort(); }

    /** Serves on a daemon thread, for tests. */
    public Tn3270Host start() {
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Stops serving and drops the client. */
    public void close() throws IOException {
        server.close();
        if (socket != null) socket.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                socket = client;
                session();
            } catch (IOException e) {
                // the client has gone
            }
        }
    }

    private void session() throws IOException {
        in = new DataInputStream(socket.getInputStream());
        tn3270e = false;
        lu = "none";
        cols = 80;
        if (!plain) send("\u00FF\u00FD("); // DO TN3270E
        if (!plain && next() == WILL) {
            send("\u00FF\u00FA(\10\2\u00FF\u00F0"); // SEND DEVICE-TYPE
            next(); // DEVICE-TYPE REQUEST type [CONNECT lu]
            String[] request = data.substring(3).split("\1");
            type = request[0];
            lu = request.length > 1 ? request[1] : "TCP00001";
            send("\u00FF\u00FA(\2\4" + type + "\1" + lu + "\u00FF\u00F0"); // DEVICE-TYPE IS
            next(); // FUNCTIONS REQUEST
            send("\u00FF\u00FA(\3\4" + data.substring(3) + "\u00FF\u00F0"); // FUNCTIONS IS
            tn3270e = true;
        } else { // DO TTYPE, TTYPE SEND, DO and WILL EOR, DO and WILL BINARY
            send("\u00FF\u00FD\30\u00FF\u00FA\30\1\u00FF\u00F0\u00FF\u00FD\31\u00FF\u00FB\31\u00FF\u00FD\0\u00FF\u00FB\0");
            for (int i = 0; i < 6; i++) {
                if (next() == SB) type = data.substring(2); // TTYPE IS type
            }
        }
        record("\u00F3\0\5\1\u00FF\2"); // WSF Read Partition Query
        for (int unit = next(); ; unit = next()) {
            if (unit == 0xF1) nops.incrementAndGet(); // NOP
            if (unit == 0xF4 || unit == 0xF5) line(unit == 0xF4 ? "ATTN" : "SYSREQ"); // IP, AO
            if (unit != EOR) continue;
            received.add(data.getBytes(BYTES));
            if (data.charAt(0) == 0x88) queryReply();
            else if (data.charAt(0) == 0x6D) drawScreen(); // Clear
            else line(String.format("AID %02X", (int) data.charAt(0)) + (data.length() < 3 ? ""
                    : " CURSOR " + ((data.charAt(1) & 0x3F) << 6 | data.charAt(2) & 0x3F) + ":"
                    + new String(data.substring(3).replaceAll("(?s)\21..", "@") // SBA as a space
                            .getBytes(BYTES), EBCDIC).replaceAll("\\p{Cntrl}", "")));
        }
    }

    private void queryReply() throws IOException {
        cols = data.charAt(data.charAt(2) + 8); // from Usable Area, after Summary
        drawScreen();
        if (data.charAt(2) == 7) return; // Summary lists no graphics
        // Object Data: colour 2, position (10,20), lines on to (110,20) and (110,80), "HOST" at (10,90)
        String goca = "\17\17\0\0\12\2\41\4\0\12\0\24\u0081\10\0\156\0\24\0\156\0\120\u00C3\10\0\12\0\132"
                + ebcdic("HOST");
        // Load Programmed Symbols: LCID 0x42 from code point 0xC1, a full block and a checker
        String symbols = "\6\0\u0042\u00C1\1" + "\u00FF\u0080".repeat(12) + "\u00AA\0\u0055\0".repeat(6);
        record("\u00F3\0" + (char) (goca.length() + 2) + goca + "\0" + (char) (symbols.length() + 2) + symbols);
    }

    private void drawScreen() throws IOException {
        record("\u00F5\u00C3" // Erase/Write; WCC keyboard restore, reset MDT
                + field(0, PROTECTED, "TN3270 STAND-IN HOST")
                + field(cols, PROTECTED, "Terminal " + type + ", LU " + lu)
                + field(3 * cols, PROTECTED, "Input:")
                + field(3 * cols + 7, 0x40, "") + "\23" // IC
                + field(3 * cols + 40, PROTECTED, ""));
    }

    private void line(String text) throws IOException {
        record("\u00F1\u00C2" + field(5 * cols, PROTECTED, String.format("%-79.79s", text)));
    }

    private String field(int address, int attribute, String text) {
        return "\21" + (char) (address >> 8) + (char) (address & 0xFF) + "\35" + (char) attribute + ebcdic(text);
    }

    private String ebcdic(String text) {
        return new String(text.getBytes(EBCDIC), BYTES);
    }

    private int next() throws IOException { // a verb and its option, SB and its bytes, a command, or EOR and the record
        StringBuilder buffer = new StringBuilder();
        for (int b = in.readUnsignedByte(); ; b = in.readUnsignedByte()) {
            int command = b == IAC ? in.readUnsignedByte() : IAC;
            if (command == IAC) {
                buffer.append((char) b);
                continue;
            }
            if (command == SB) {
                for (int c; (c = in.readUnsignedByte()) != IAC || in.readUnsignedByte() != SE; ) buffer.append((char) c);
            } else if (command >= WILL) {
                buffer.append((char) in.readUnsignedByte());
            }
            data = buffer.substring(command == EOR && tn3270e ? 5 : 0);
            return command;
        }
    }

    /** Sends a 3270 record to the client. */
    public void send(byte[] record) throws IOException {
        record(new String(record, BYTES));
    }

    private void record(String record) throws IOException {
        send((tn3270e ? "\0\0\0\0\0" : "") + record.replace("\u00FF", "\u00FF\u00FF") + IAC + EOR);
    }

    private synchronized void send(String bytes) throws IOException {
        socket.getOutputStream().write(bytes.getBytes(BYTES));
    }
}
