package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.texture.water.TextureContainerGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit

/**
 * Map translation: slides the material's texture by the two parameters, taken as u and v speeds in
 * the units of a material's own texture speeds. The next material's load resets the texture matrix,
 * so disable has nothing to undo.
 */
class LappingWaterEffect(toolkit: OpenGlToolkit, val textureContainer: TextureContainerGL) : MaterialEffectGL(toolkit) {
    override fun isInitialized() = true

    override fun toggle(enabled: Boolean) = Unit

    override fun disable() = Unit

    override fun applyEffectParams(effectParam1: Int, effectParam2: Int) {
        // Same wrap as a material's animated texture: 0..127.999 units of progression.
        val units = (glToolkit.textureAnimatingProgression % 128000) / 1000.0f
        // Example: progression 130500 wraps to 2500, so units is 2.5. With effectParam1 = 32 the u
        // offset is 2.5 * 32 / 64 = 1.25, kept as 0.25. A parameter of 64 moves one texture width
        // per unit.
        glToolkit.renderAnimatedTexture(units * effectParam1 / 64.0f % 1.0f, units * effectParam2 / 64.0f % 1.0f)
    }

    override fun loadCombiner(combiner: OpenGlTexture?, combineMode: Int) {
        glToolkit.setActiveTexture(combiner)
        glToolkit.loadTextureCombineMode(combineMode)
    }

    override fun loadCombineMode() = Unit
}
