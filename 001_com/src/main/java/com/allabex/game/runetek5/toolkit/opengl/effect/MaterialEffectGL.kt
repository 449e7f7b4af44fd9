/*
 * Defines the hooks an OpenGL material effect implements against a shared toolkit. Effects that
 * extend it turn state on in toggle, take per-material values in applyEffectParams and undo their
 * state in disable.
 */
package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.toolkit.OpenGlToolkit

import kotlin.jvm.JvmField

public abstract class MaterialEffectGL(
    @JvmField
    public val glToolkit: OpenGlToolkit,
) {
    public abstract fun isInitialized(): Boolean

    public abstract fun toggle(enabled: Boolean)

    public abstract fun disable()

    public abstract fun applyEffectParams(effectParam1: Int, effectParam2: Int)

    public abstract fun loadCombiner(combiner: OpenGlTexture?, combineMode: Int)

    public abstract fun loadCombineMode()
}
