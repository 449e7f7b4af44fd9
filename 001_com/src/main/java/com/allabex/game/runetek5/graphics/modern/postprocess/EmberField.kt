package com.allabex.game.runetek5.graphics.modern.postprocess

/**
 * The scene-owned emitter list drawn by [Embers], with the clock and wind the shader reads.
 */
object EmberField {
    /**
     * Only as many emitters as one batch holds (MAX_EMITTERS) go into each draw call. Longer lists
     * are spread over several calls.
     */
    @JvmField
    val emitters = ArrayList<EmberEmitter>()

    /** Scene clock, seconds. */
    @JvmField
    var now = 0.0

    /** The wind every emitter drifts with. */
    @JvmField
    val wind = floatArrayOf(60f, 0f, 25f)
}
