/*
 * Creates native sprites from ARGB pixel arrays by forwarding to the assigned toolkit's
 * createNativeSprite.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

class NativeSpriteGenerator : INativeSpriteGenerator {

    /**
     * This must be assigned before createSprite is called, or the !! throws.
     */
    @JvmField
    var toolkit: AbstractToolkit? = null

    override fun createSprite(
        pixels: IntArray,
        width: Int,
        useWidth: Int,
        useHeight: Int,
    ): NativeSprite {
        // The call passes offset 0 and false as its final argument.
        return toolkit!!.createNativeSprite(
            pixels,
            0,
            width,
            useWidth,
            useHeight,
            false
        )
    }
}
