/*
 * A loading bar element built from six sprite ids added to the shared anchored fields, and
 * reported as the multi-sprite render kind. It is open so AnimatedLoadingBarElement can add a
 * scroll speed; decodeMultiSpriteLoadingBar stores the ids in read order as spriteA to spriteF.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY
import kotlin.jvm.JvmField

public open class MultiSpriteLoadingBarElement(
    horizontalAnchor: AnchorX,
    verticalAnchor: AnchorY,
    offsetX: Int,
    offsetY: Int,
    width: Int,
    height: Int,
    textOffsetY: Int,
    fileId: Int,
    textColor: Int,
    @JvmField public val spriteA: Int,
    @JvmField public val spriteB: Int,
    @JvmField public val spriteC: Int,
    @JvmField public val spriteD: Int,
    @JvmField public val spriteE: Int,
    @JvmField public val spriteF: Int
) : AnchoredElement(horizontalAnchor, verticalAnchor, offsetX, offsetY, width, height, textOffsetY, fileId, textColor) {
    override val renderDetails: TipRenderDetails
        get() = TipRenderDetails.MULTI_SPRITE_LOADING_BAR
}
