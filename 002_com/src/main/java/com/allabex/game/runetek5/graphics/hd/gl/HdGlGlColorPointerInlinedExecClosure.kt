package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glColorPointer (COLOR_ARRAY client state).
 * @param [arg0] Colour components per entry.
 * @param [arg1] The component type; GL_UNSIGNED_BYTE is read normalized.
 * @param [arg2] Byte stride between entries.
 * @param [arg3] Byte offset into the bound array buffer.
 */
public class HdGlGlColorPointerInlinedExecClosure(
    private val arg0: Int,
    private val arg1: Int,
    private val arg2: Int,
    private val arg3: Long
) : () -> Unit {

    /**
     * Records the colour array layout against the currently bound ARRAY_BUFFER.
     */
    private fun execute() {
        // client array slot 1 holds the colour array
        val p = HdGl.state.clientArrays[1]

        // These fields only record the layout; the array is bound to the context at draw time.
        p.size = arg0

        p.type = arg1

        p.stride = arg2

        p.offset = arg3

        // Only unsigned bytes are normalized, so 255 reads as 1.0; float colours are passed
        // through.
        p.normalized = (arg1 == HdGl.GL_UNSIGNED_BYTE)

        // The buffer bound now is captured, so a later rebind of ARRAY_BUFFER does not move this
        // array.
        p.sourceBuffer = HdGl.state.boundArrayBuffer
    }

    override fun invoke() {
        execute()
    }
}
