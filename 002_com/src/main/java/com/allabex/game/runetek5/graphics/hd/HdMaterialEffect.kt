/*
 * Declares the operations that a toolkit-bound material effect provides: a support check, texture
 * binding and combining, two integer parameters, and enabling and disabling.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import kotlin.jvm.JvmField

abstract class HdMaterialEffect(@JvmField val toolkit: HdToolkit?) {
    abstract fun isSupported(): Boolean

    abstract fun bindTexture(texture: OpenGlTexture?, combineMode: Int)

    abstract fun applyTextureCombine(lit: Boolean)

    abstract fun setEffectParams(effectParam1: Int, effectParam2: Int)

    abstract fun enable(lit: Boolean)

    abstract fun disable()
}
