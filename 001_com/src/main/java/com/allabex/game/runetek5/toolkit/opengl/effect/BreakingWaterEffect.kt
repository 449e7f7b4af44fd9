package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.texture.water.TextureContainerGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit

/**
 * The breaking water effect. The GL program it draws with is not in the tree, so it never reports
 * itself initialised and the effect manager puts its simpler fallback in its place.
 */
class BreakingWaterEffect(toolkit: OpenGlToolkit, val textureContainer: TextureContainerGL) : MaterialEffectGL(toolkit) {
    /**
     * Must stay false while the program is absent; reporting true would make the manager pick this
     * no-op effect over its fallback.
     */
    override fun isInitialized() = false

    override fun toggle(enabled: Boolean) = Unit

    override fun disable() = Unit

    override fun applyEffectParams(effectParam1: Int, effectParam2: Int) = Unit

    /**
     * Still binds the combiner and mode, so drawing through this effect keeps the texture state.
     */
    override fun loadCombiner(combiner: OpenGlTexture?, combineMode: Int) {
        glToolkit.setActiveTexture(combiner)
        glToolkit.loadTextureCombineMode(combineMode)
    }

    override fun loadCombineMode() = Unit
}
