package org.quamenex.listener;

import org.quamenex.screen.ScreenBuffer;

/**
 * Told when the host has changed the screen.
 */
public interface ScreenUpdateListener {
    void screenUpdated(ScreenBuffer screen);
}
