package org.quamenex;

/**
 * State of the session with the host.
 */
public enum ConnectionState {
    DISCONNECTED,
    /** Socket open, negotiating. */
    CONNECTING,
    CONNECTED_3270,
    CONNECTED_TN3270E
}
