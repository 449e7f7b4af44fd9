/*
 * Switches the toolkit's hide-lights flag around material drawing. toggle sets it unless slot 6 of
 * Loader.MATERIAL_EFFECTS_DISABLED is true, disable always clears it, and the other hooks do
 * nothing.
 */
package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.toolkit.OpenGlToolkit

public class HideLightsEffect(toolkit: OpenGlToolkit) : MaterialEffectGL(toolkit) {

    public override fun loadCombiner(texture: OpenGlTexture?, combineMode: Int) {
        glToolkit.setActiveTexture(texture)
        glToolkit.loadTextureCombineMode(combineMode)
    }

    /**
     * The enabled argument is ignored, so any call sets the flag.
     */
    public override fun toggle(enabled: Boolean) {
        if (!Loader.MATERIAL_EFFECTS_DISABLED[6]) {
            glToolkit.setHideLights(true)
        }
    }

    public override fun loadCombineMode(): Unit = Unit

    public override fun applyEffectParams(param1: Int, param2: Int): Unit = Unit

    public override fun disable() {
        glToolkit.setHideLights(false)
    }

    public override fun isInitialized(): Boolean = true
}
