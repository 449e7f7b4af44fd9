package com.allabex.game.runetek5.graphics.modern.state

/**
 * NONE turns blending off; every other mode turns it on.
 */
enum class BlendMode {
    NONE,

    /** srcAlpha, oneMinusSrcAlpha — standard transparency blend. */
    ALPHA,

    /** srcAlpha, one — additive blend. */
    ADDITIVE,

    /** dstColor, zero — multiply blend. */
    MULTIPLY,

    /** one, oneMinusSrcAlpha — premultiplied alpha blend. */
    PREMULTIPLIED,

    /** Explicit — use the `setBlendFunc` methods for custom combinations. */
    CUSTOM,
}
