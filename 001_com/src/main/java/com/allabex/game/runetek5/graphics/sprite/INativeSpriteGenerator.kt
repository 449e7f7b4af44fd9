/*
 * Declares creating a NativeSprite from an int pixel array and dimensions.
 */
package com.allabex.game.runetek5.graphics.sprite

public interface INativeSpriteGenerator {
    public fun createSprite(pixels: IntArray, width: Int, useWidth: Int, useHeight: Int): NativeSprite
}
