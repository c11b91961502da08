package org.quamenex.graphics;

/**
 * Graphics capabilities advertised in the query reply.
 */
public enum GraphicsMode {
    NONE,
    /** GOCA and binary symbol sets. */
    BOTH
}
