package org.quamenex.listener;

import org.quamenex.ConnectionState;

/**
 * Told of every change of the connection state.
 */
public interface ConnectionListener {
    void connectionStateChanged(ConnectionState state);
}
