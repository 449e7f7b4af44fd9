/*
 * Extends the multi-sprite loading bar with a scrollSpeed value and reports the animated render
 * kind; decodeAnimatedLoadingBar fills it from a decoded MultiSpriteLoadingBarElement plus one
 * more short.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY
import kotlin.jvm.JvmField

/**
 * The six sprite parameters are passed in order to MultiSpriteLoadingBarElement, which stores them
 * as spriteA to spriteF.
 */
public class AnimatedLoadingBarElement(
    horizontalAnchor: AnchorX,
    verticalAnchor: AnchorY,
    offsetX: Int,
    offsetY: Int,
    width: Int,
    height: Int,
    textOffsetY: Int,
    fileId: Int,
    textColor: Int,
    fillSpriteId: Int,
    emptySpriteId: Int,
    leftCapSpriteId: Int,
    rightCapSpriteId: Int,
    topBorderSpriteId: Int,
    bottomBorderSpriteId: Int,
    @JvmField public val scrollSpeed: Int
) : MultiSpriteLoadingBarElement(
    horizontalAnchor, verticalAnchor, offsetX, offsetY, width, height, textOffsetY, fileId, textColor, fillSpriteId,
    emptySpriteId, leftCapSpriteId, rightCapSpriteId, topBorderSpriteId, bottomBorderSpriteId
) {
    override val renderDetails: TipRenderDetails
        get() = TipRenderDetails.ANIMATED_LOADING_BAR
}
