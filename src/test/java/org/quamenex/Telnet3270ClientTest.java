package org.quamenex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quamenex.graphics.GraphicsMode;
import org.quamenex.screen.ScreenBuffer;

import stubs.Tn3270Host;

/** The client's jobs against the host stand-in, whose input field is 248-279 of a 24x80 screen. */
class Telnet3270ClientTest {
    private static final HexFormat HEX = HexFormat.of();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Tn3270Host host;
    private Telnet3270Client client;
    private ScreenBuffer screen;

    private ConnectionConfig client(String hostString) throws Exception {
        host = new Tn3270Host(0, false, hostString.startsWith("L:")).start();
        client = new Telnet3270Client(ConnectionConfig.parseHostString(hostString + host.getPort(), 0,
                TerminalModel.IBM_3279_2));
        client.addConnectionListener(events::add);
        screen = client.getScreenBuffer();
        return client.getConfig();
    }

    private void connect() throws Exception {
        if (client == null) client("localhost:");
        client.connect();
        await(() -> screen.getText().contains("Input:"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private void awaitLine(String text) throws InterruptedException {
        await(() -> screen.getRowText(5).trim().equals(text));
    }

    @AfterEach
    void stop() throws IOException {
        client.disconnect();
        host.close();
    }

    @Test
    void tn3270eSession() throws Exception {
        client("localhost:").setLuName("LU7");
        client.getConfig().setTerminalName("IBM-DYNAMIC");
        client.addScreenUpdateListener(events::add);
        connect();
        assertEquals(List.of(ConnectionState.CONNECTING, screen, ConnectionState.CONNECTED_TN3270E), events.subList(0, 3));
        assertEquals(" Terminal IBM-DYNAMIC, LU LU7", screen.getRowText(1).stripTrailing());
        assertNull(client.getSslSession());
    }

    @Test
    void hostStringsAndPlainSession() throws Exception {
        ConnectionConfig c = ConnectionConfig.parseHostString("N:p:L:[::1]", 0, null);
        assertEquals("::1 992 true false IBM-3279-4-E", c.getHost() + " " + c.getPort() + " " + c.isUseTls() + " "
                + c.isTn3270eEnabled() + " " + c.getEffectiveTerminalType());
        client("nossl:P:localhost:").setExtendedDataStream(false);
        connect();
        assertEquals("[CONNECTING, CONNECTED_3270]", events.toString());
        assertTrue(screen.getRowText(1).contains("Terminal IBM-3279-2, LU none"));
    }

    @Test
    void queryReplyWithoutGraphics() throws Exception {
        client("localhost:").setModel(TerminalModel.IBM_3279_5);
        client.getConfig().setGraphicsMode(GraphicsMode.NONE);
        client = new Telnet3270Client(client.getConfig());
        client.connect();
        await(() -> client.getScreenBuffer().getRowText(3).contains("Input:"));
        // Summary 80 81 A6; Usable Area 132x27
        assertTrue(HEX.formatHex(host.received.get(0)).startsWith("88000781808081a60017818101000084001b"));
        assertTrue(client.getGraphicsPlane().getElements().isEmpty());
    }

    @Test
    void graphics() throws Exception {
        connect();
        await(() -> client.getGraphicsPlane().getElements().size() == 2);
        var line = client.getGraphicsPlane().getElements().get(0);
        var text = client.getGraphicsPlane().getElements().get(1);
        assertEquals("2 [10, 20, 110, 20, 110, 80] HOST [10, 90]", line.color() + " " + Arrays.toString(line.points())
                + " " + text.text() + " " + Arrays.toString(text.points()));
        assertEquals(0x55, client.getProgramSymbolManager().getSymbol(0x42, 0xC2)[2]);
        client.sendClear();
        assertTrue(client.getGraphicsPlane().getElements().isEmpty());
    }

    @Test
    void screenOrders() throws Exception {
        connect();
        // EWA; SBA 80 (12-bit); SF protected "AB"; SFE unprotected; SA; "X"; RA to 90 with GE 'D'; PT; IC
        host.send(HEX.parseHex("7ec311c1501d60c1c22901c0402841f2e73cc15a08c40513"));
        await(() -> screen.getRowText(1).startsWith(" AB XDDDDD ") && screen.getCursorAddress() == 84);
        assertTrue(screen.isProtected(82) && !screen.isProtected(84));
        // W; SBA 83 (14-bit); MF numeric; EUA to 88
        host.send(HEX.parseHex("f1001100532c01c050120058"));
        await(() -> screen.getRowText(1).startsWith(" AB     DD ") && screen.isNumeric(84));
    }

    @Test
    void typingCursorAndFieldKeys() throws Exception {
        connect();
        client.typeString("hi\u0007");
        client.cursorUp();
        client.typeCharacter('x');
        host.send(HEX.parseHex("f1001100f71d50")); // the field turns numeric
        await(() -> screen.isNumeric(250));
        client.cursorDown();
        client.typeString("a1.-");
        assertEquals(" Input: hi1.-", screen.getRowText(3).substring(0, 13));
        assertTrue(screen.getRowText(2).isBlank() && screen.isModified(250));
        client.newline();
        client.cursorRight();
        client.backTab();
        client.cursorLeft();
        client.tab();
        client.dup();
        assertEquals(0x1C, screen.getChar(248));
        client.cursorRight();
        client.fieldMark();
        client.cursorHome();
        client.eraseInput();
        assertEquals("0 false 248", screen.getChar(249) + " " + screen.isModified(248) + " " + screen.getCursorAddress());
    }

    @Test
    void aidKeysAttnSysReqAndEmulateInput() throws Exception {
        connect();
        client.typeString("abc");
        client.sendPF(24);
        awaitLine("AID 4C CURSOR 251: abc");
        client.sendPA(1);
        awaitLine("AID 6C");
        client.attn();
        awaitLine("ATTN");
        client.sysReq();
        awaitLine("SYSREQ");
        client.emulateInput("ab\tcd\n");
        awaitLine("AID 7D CURSOR 250: cdcab");
        client.disconnect();
        client.sendClear();
        client.typeCharacter('z');
        assertTrue(screen.getText().isBlank());
        client.reset();
        client.typeCharacter('z');
        assertEquals(0xA9, screen.getChar(0));
    }

    @Test
    void hostReads() throws Exception {
        connect();
        client.typeString("q");
        host.send(new byte[] {(byte) 0xF2});
        await(() -> host.received.size() == 2);
        client.sendPA(2);
        host.send(new byte[] {(byte) 0xF6});
        host.send(new byte[] {0x6E});
        await(() -> host.received.size() == 5);
        assertEquals(3 + 1920 + 5, host.received.get(1).length);
        assertEquals("6e 6ec3f911c3f898", HEX.formatHex(host.received.get(3)) + " " + HEX.formatHex(host.received.get(4)));
    }

    @Test
    void sessionEnd() throws Exception {
        connect();
        client.disconnect();
        client.getConfig().setNopIntervalSeconds(1);
        client.connect();
        await(() -> host.nops.get() > 0);
        host.close();
        await(() -> events.size() == 6 && events.get(5) == ConnectionState.DISCONNECTED);
        assertEquals(ConnectionState.DISCONNECTED, events.get(2));
    }

    @Test
    void tlsCertificateChecks() throws Exception {
        client("L:localhost:");
        assertThrows(IOException.class, client::connect);
        client.setTlsCertificateVerifier((chain, type, cause) -> !events.add(chain[0].getSubjectX500Principal()));
        assertThrows(IOException.class, client::connect);
        assertEquals("[CN=localhost]", events.toString());
        client.setTlsCertificateVerifier((chain, type, cause) -> true);
        connect();
        assertNotNull(client.getSslSession().getPeerCertificates()[0]);
        client.disconnect();
        client.getConfig().setTlsVerifyCert(false);
        client.setTlsCertificateVerifier((chain, type, cause) -> false);
        connect();
    }
}
