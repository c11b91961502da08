package org.quamenex.telnet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.quamenex.ConnectionConfig;
import org.quamenex.tls.TlsTrustManager;

/**
 * The socket to the host, plain or TLS, and the reader thread that feeds the FSM.
 */
public class TelnetConnection {
    private final ConnectionConfig config;
    private final TelnetFSM fsm;
    private Socket socket;
    private Timer nopTimer;
    private volatile boolean open;

    public TelnetConnection(ConnectionConfig config, TelnetFSM fsm) {
        this.config = config;
        this.fsm = fsm;
    }

    /** Opens the socket, and the TLS session when useTls: a refused certificate throws here. */
    public void connect() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), config.getConnectTimeoutMs());
        if (config.isUseTls()) {
            try {
                socket = TlsTrustManager.createSSLContext(config).getSocketFactory()
                        .createSocket(socket, config.getHost(), config.getPort(), true);
                ((SSLSocket) socket).startHandshake();
            } catch (Exception e) {
                socket.close();
                throw e instanceof IOException io ? io : new IOException("TLS setup failed", e);
            }
        }
        open = true;
        fsm.onConnected(); // before the reader hands it the host's first bytes
        Thread reader = new Thread(this::read, "tn3270-reader");
        reader.setDaemon(true);
        reader.start();
        long nopMillis = config.getNopIntervalSeconds() * 1000L;
        if (nopMillis > 0) {
            nopTimer = new Timer(true);
            nopTimer.schedule(new TimerTask() {
                @Override
                public void run() { write(new byte[] {(byte) 0xFF, (byte) 0xF1}); } // IAC NOP
            }, nopMillis, nopMillis);
        }
    }

    private void read() {
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) fsm.receive(buffer, n);
        } catch (IOException e) {
            // closed
        }
        if (!open) return;
        disconnect();
        fsm.onDisconnect();
    }

    public synchronized void write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            // the connection has ended; the reader tells the FSM
        }
    }

    public void disconnect() {
        open = false;
        if (nopTimer != null) nopTimer.cancel();
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public boolean isConnected() { return open; }

    /** The TLS session, or null on a plain connection. */
    public SSLSession getSslSession() {
        return socket instanceof SSLSocket ssl ? ssl.getSession() : null;
    }
}
