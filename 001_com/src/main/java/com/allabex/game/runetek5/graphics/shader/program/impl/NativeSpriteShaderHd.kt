package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

/**
 * Draws sprites with the "Sprite" cache program: the sprite sampler and texture matrix, the
 * world-view-projection matrix and the colour from setColours. The program's mask input is not
 * named in the tree, so the masked form is drawn as the LD shader draws it.
 */
class NativeSpriteShaderHd(toolkit: AbstractNativeToolkit) : NativeSpriteShaderLd(toolkit) {
    private val program = NativeProgram(toolkit, "Sprite")

    override fun loadNormal() {
        val c = colourValue
        // Unpacks ARGB to 0..1 as r, g, b, a. ushr keeps alpha non-negative, so a colour of -1
        // gives 1, 1, 1, 1.
        program.bind(worldViewProjectionMatrix, spriteSampler, spriteTexCoordMatrix,
            (c shr 16 and 0xff) / 255f, (c shr 8 and 0xff) / 255f, (c and 0xff) / 255f, (c ushr 24) / 255f)
        draw()
    }
}
