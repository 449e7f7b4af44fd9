package com.allabex.game.runetek5.graphics.hd.gl

/** Matrix-mode enum values, as [MatrixStack.version] takes them. */
object GlEnum {
    /**
     * These are the standard glMatrixMode values.
     */
    const val GL_MODELVIEW = 0x1700
    const val GL_PROJECTION = 0x1701
    const val GL_TEXTURE = 0x1702
}
