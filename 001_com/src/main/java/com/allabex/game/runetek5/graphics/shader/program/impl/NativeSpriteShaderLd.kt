/*
 * setColours only stores the colour, and nothing reaches the toolkit until loadNormal or
 * loadMasked, which both run setUpSprite and then draw. setUpSprite loads the
 * world-view-projection matrix, binds the sprite sampler and its texture matrix on slot 0, and
 * points the stage inputs at the texture and at the stored constant colour. loadMasked then adds
 * the mask on slot 1, draws, and clears that slot before making slot 0 current again.
 */
package com.allabex.game.runetek5.graphics.shader.program.impl

import com.allabex.game.runetek5.graphics.shader.program.AbstractSpriteShader
import com.allabex.game.runetek5.graphics.texture.TextureStageState
import com.allabex.game.runetek5.graphics.texture.TextureState
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import com.allabex.game.runetek5.toolkit.companion.TextureCombineMode

/**
 * Fixed-function sprite drawing: the sprite texture combined with the colour set by setColours
 * (type is the toolkit's colour type, 0..4, value the ARGB colour), and for the masked form the
 * mask texture's alpha multiplied in on slot 1.
 */
open class NativeSpriteShaderLd(toolkit: AbstractNativeToolkit) : AbstractSpriteShader(toolkit) {
    @JvmField
    var colourType = 0
    @JvmField
    var colourValue = -1

    override fun setColours(type: Int, value: Int) {
        colourType = type
        colourValue = value
    }

    override fun loadNormal() {
        setUpSprite()
        draw()
    }

    override fun loadMasked() {
        setUpSprite()
        // The sampler, texture matrix and stage calls that follow go to slot 1, which leaves the
        // sprite set up on slot 0.
        activeToolkit.setTextureSlot(1)
        activeToolkit.setTextureSampler(maskSampler)
        activeToolkit.getCurrentTextureMatrix().copyFrom(maskTexCoordMatrix)
        activeToolkit.setTextureState(TextureState.PARTIAL_COPY_LAST)
        // With colour REPLACE over PREVIOUS the slot 0 colour passes through, and with alpha
        // MODULATE the earlier alpha is multiplied by the mask texture's alpha.
        activeToolkit.setTextureCombineModes(TextureCombineMode.REPLACE, TextureCombineMode.MODULATE)
        activeToolkit.setTextureRgbStageState(0, TextureStageState.PREVIOUS)
        activeToolkit.setTextureAlphaStageState(0, TextureStageState.PREVIOUS)
        activeToolkit.setTextureAlphaStageState(1, TextureStageState.TEXTURE)
        draw()
        // The sampler is cleared while slot 1 is still current, so it is the mask that gets
        // unbound, and only then is slot 0 made current again.
        activeToolkit.setTextureSampler(null)
        activeToolkit.setTextureSlot(0)
    }

    private fun setUpSprite() {
        activeToolkit.loadWorldViewProjectionMatrix(worldViewProjectionMatrix)
        activeToolkit.setTextureSlot(0)
        activeToolkit.setTextureSampler(spriteSampler)
        activeToolkit.getCurrentTextureMatrix().copyFrom(spriteTexCoordMatrix)
        activeToolkit.setTextureState(TextureState.PARTIAL_COPY_LAST)
        activeToolkit.setTextureRgbStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureAlphaStageState(0, TextureStageState.TEXTURE)
        activeToolkit.setTextureRgbStageState(1, TextureStageState.CONSTANT)
        activeToolkit.setTextureAlphaStageState(1, TextureStageState.CONSTANT)
        activeToolkit.setColourType(colourType)
        activeToolkit.setColourValue(colourValue)
    }

    protected fun draw() {
        // The !! calls throw a NullPointerException if the stream or the declaration has not been
        // set.
        activeToolkit.setStreamSource(0, vertexStream!!)
        activeToolkit.setVertexDeclaration(vertexDeclaration!!)
        // One quad: four vertices from startVertex as a fan of two triangles.
        activeToolkit.drawPrimitive(PrimitiveDrawMode.TRIANGLE_FAN, startVertex, 2)
    }
}
