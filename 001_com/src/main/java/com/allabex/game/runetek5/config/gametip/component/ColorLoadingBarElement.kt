/*
 * A loading bar element drawn with a fill and an outline colour on top of the shared anchored
 * fields. decodeColorLoadingBar reads the two colours after the base fields, and the element
 * reports the colour render kind.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY
import kotlin.jvm.JvmField

public class ColorLoadingBarElement(
    horizontalAnchor: AnchorX,
    verticalAnchor: AnchorY,
    offsetX: Int,
    offsetY: Int,
    width: Int,
    height: Int,
    textOffsetY: Int,
    fileId: Int,
    textColor: Int,
    @JvmField public val fillColor: Int,
    @JvmField public val outlineColor: Int
) : AnchoredElement(horizontalAnchor, verticalAnchor, offsetX, offsetY, width, height, textOffsetY, fileId, textColor) {
    override val renderDetails: TipRenderDetails
        get() = TipRenderDetails.COLOR_LOADING_BAR
}
