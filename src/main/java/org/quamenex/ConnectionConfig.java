/*
 * Holds the settings for one TN3270 connection as mutable fields with defaults, filled in through
 * constructors and setters or by parsing a host string. parseHostString strips any chain of TLS
 * and TN3270E prefixes, then splits the rest into host and port, with IPv6 brackets handled, and
 * builds a config from the result. getEffectiveTerminalType chooses the terminal type string for
 * negotiation from the override name, the model and the extended data stream flag.
 */
package org.quamenex;

import org.quamenex.graphics.GraphicsMode;
import org.quamenex.tls.TlsCertificateVerifier;

/**
 * Configuration for a TN3270 connection.
 */
public class ConnectionConfig {
    private String host;
    /**
     * Used when the no-argument constructor runs; the other constructors always set the port, and
     * parseHostString picks its own default.
     */
    private int port = 23;
    private TerminalModel model = TerminalModel.IBM_3279_4;
    private String luName;        // Named LU to request
    /**
     * Picks between the model's extended and base terminal type in getEffectiveTerminalType,
     * unless terminalName is set.
     */
    private boolean extendedDataStream = true; // Request extended data stream
    private boolean useTls = false;
    private boolean tlsVerifyCert = true;
    private TlsCertificateVerifier certificateVerifier;
    private String sslProtocol = "TLS";
    private int connectTimeoutMs = 15000;
    private int nopIntervalSeconds = 0;
    /**
     * When non-null, getEffectiveTerminalType returns this unchanged, ignoring both the model and
     * extendedDataStream.
     */
    private String terminalName; // Override terminal type string
    private boolean tn3270eEnabled = true;
    private GraphicsMode graphicsMode = GraphicsMode.BOTH; // Graphics modes to advertise in QueryReply

    public ConnectionConfig() {}

    public ConnectionConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public ConnectionConfig(String host, int port, boolean useTls) {
        this.host = host;
        this.port = port;
        this.useTls = useTls;
    }

    public ConnectionConfig(String host, int port, TerminalModel model) {
        this.host = host;
        this.port = port;
        this.model = model;
    }

    public ConnectionConfig(String host, int port, TerminalModel model, boolean useTls) {
        this.host = host;
        this.port = port;
        this.model = model;
        this.useTls = useTls;
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public TerminalModel getModel() { return model; }
    public void setModel(TerminalModel model) { this.model = model; }

    public String getLuName() { return luName; }
    public void setLuName(String luName) { this.luName = luName; }

    public boolean isExtendedDataStream() { return extendedDataStream; }
    public void setExtendedDataStream(boolean extendedDataStream) { this.extendedDataStream = extendedDataStream; }

    public boolean isUseTls() { return useTls; }
    public void setUseTls(boolean useTls) { this.useTls = useTls; }

    public boolean isTlsVerifyCert() { return tlsVerifyCert; }
    public void setTlsVerifyCert(boolean tlsVerifyCert) { this.tlsVerifyCert = tlsVerifyCert; }

    public boolean isTn3270eEnabled() { return tn3270eEnabled; }
    public void setTn3270eEnabled(boolean tn3270eEnabled) { this.tn3270eEnabled = tn3270eEnabled; }

    public TlsCertificateVerifier getCertificateVerifier() { return certificateVerifier; }
    public void setCertificateVerifier(TlsCertificateVerifier certificateVerifier) { this.certificateVerifier = certificateVerifier; }

    public String getSslProtocol() { return sslProtocol; }
    public void setSslProtocol(String sslProtocol) { this.sslProtocol = sslProtocol; }

    public int getConnectTimeoutMs() { return connectTimeoutMs; }
    public void setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; }

    public int getNopIntervalSeconds() { return nopIntervalSeconds; }
    public void setNopIntervalSeconds(int nopIntervalSeconds) { this.nopIntervalSeconds = nopIntervalSeconds; }

    /** Controls which graphics modes (GOCA, Binary Symbol) are advertised
     * in the QueryReply structured field sent to the host. Default: BOTH;
     * null maps to NONE. */
    public GraphicsMode getGraphicsMode() { return graphicsMode; }
    public void setGraphicsMode(GraphicsMode graphicsMode) {
        // A null argument is stored as NONE, so this setter never leaves the field null.
        this.graphicsMode = graphicsMode != null ? graphicsMode : GraphicsMode.NONE;
    }

    public String getTerminalName() { return terminalName; }
    public void setTerminalName(String terminalName) { this.terminalName = terminalName; }

    /**
     * Parse a host string like "host:port" or "L:host:port".
     * Prefixes: L:/Y:/ssl:/tls: = TLS, N:/notls:/nossl: = no TLS,
     * P:/plain:/non-e: = no TN3270E
     */
    public static ConnectionConfig parseHostString(String hostString, int defaultPort, TerminalModel model) {
        // A null or blank string gives localhost with defaultPort and the model exactly as passed,
        // keeping the field defaults of no TLS and TN3270E on.
        if (hostString == null || hostString.trim().isEmpty()) {
            return new ConnectionConfig("localhost", defaultPort, model);
        }

        String h = hostString.trim();
        boolean useTls = false;
        boolean tn3270e = true; // default
        // Starts true so the loop body runs at least once.
        boolean changed = true;

        // Prefixes may be chained e.g. "L:L:host" or "N:L:host" — loop until
        // no more prefixes match.
        while (changed) {
            changed = false;
            // Later prefixes override earlier ones: "N:L:host" first matches N: (TLS off,
            // h="L:host"), then L: (TLS on, h="host"), then nothing matches, so TLS ends up on.
            if (h.startsWith("L:") || h.startsWith("l:") || h.startsWith("Y:") || h.startsWith("y:")) {
                useTls = true;
                h = h.substring(2); changed = true;
            } else if (h.toLowerCase().startsWith("ssl:") || h.toLowerCase().startsWith("tls:")) {
                useTls = true;
                h = h.substring(4); changed = true;
            } else if (h.startsWith("N:") || h.startsWith("n:") || h.toLowerCase().startsWith("notls:") || h.toLowerCase().startsWith("nossl:")) {
                useTls = false;
                // Cutting at the first colon removes either the short "N:" or the longer
                // "notls:"/"nossl:" form with one expression.
                h = h.substring(h.indexOf(':') + 1); changed = true;
            } else if (h.startsWith("P:") || h.startsWith("p:")) {
                // TN3270 plain
                tn3270e = false;
                h = h.substring(2); changed = true;
            } else if (h.toLowerCase().startsWith("plain:") || h.toLowerCase().startsWith("non-e:")) {
                tn3270e = false;
                h = h.substring(h.indexOf(':') + 1); changed = true;
            }
        }

        // Now parse host:port
        String hostPart = h;
        // Computed only after the prefix loop because the fallback depends on TLS; a positive
        // defaultPort always wins, otherwise TLS gives 992 and plain gives 23.
        int port = defaultPort > 0 ? defaultPort : (useTls ? 992 : 23);

        // Handle IPv6 addresses like [::1]:23
        if (h.startsWith("[") && h.contains("]")) {
            // For "[::1]:2323" the bracket sits at index 4, giving host "::1" and port 2323;
            // "[::1]" or a non-numeric port keeps the default port with the bracketed host.
            int closeBracket = h.indexOf(']');
            hostPart = h.substring(1, closeBracket);
            if (h.length() > closeBracket + 1 && h.charAt(closeBracket + 1) == ':') {
                try {
                    port = Integer.parseInt(h.substring(closeBracket + 2));
                } catch (NumberFormatException e) {
                    // keep default port
                }
            }
        } else {
            // host:port — the last colon is the port separator
            int lastColon = h.lastIndexOf(':');
            // Excludes a colon at the very start or end, so ":23" and "host:" skip port parsing
            // and the whole string is the host.
            if (lastColon > 0 && lastColon < h.length() - 1) {
                try {
                    port = Integer.parseInt(h.substring(lastColon + 1));
                    // Set only after parseInt succeeds, so "host:abc" leaves hostPart as the full
                    // "host:abc" and the default port.
                    hostPart = h.substring(0, lastColon);
                } catch (NumberFormatException e) {
                    // No valid port — treat whole thing as host
                }
            }
        }

        // A null model falls back to IBM_3279_4 here, unlike the blank-string path above.
        ConnectionConfig config = new ConnectionConfig(hostPart, port, model != null ? model : TerminalModel.IBM_3279_4);
        config.setUseTls(useTls);
        config.setTn3270eEnabled(tn3270e);
        return config;
    }

    /**
     * Get the effective terminal type string for Telnet negotiation.
     */
    public String getEffectiveTerminalType() {
        // The override name takes precedence over the model, whatever extendedDataStream says.
        if (terminalName != null) return terminalName;
        return extendedDataStream ? model.getTerminalType() : model.getBaseTerminalType();
    }
}
