/*
 * Holds the placement, size and text settings shared by the loading bar elements of a game tip;
 * subclasses add their own fields, and decodeAnchored builds one from a packet in constructor
 * order.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.config.gametip.ITipDetails
import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY

open class AnchoredElement(
    @JvmField public val horizontalAnchor: AnchorX,
    @JvmField public val verticalAnchor: AnchorY,
    @JvmField public val offsetX: Int,
    @JvmField public val offsetY: Int,
    @JvmField public val width: Int,
    @JvmField public val height: Int,
    @JvmField public val textOffsetY: Int,
    @JvmField public val fileId: Int,
    @JvmField public val textColor: Int
) : ITipDetails {
    /**
     * Each subclass shown overrides this with its own render kind.
     */
    override val renderDetails: TipRenderDetails
        get() = TipRenderDetails.ANIMATED_LOADING_BAR
}
