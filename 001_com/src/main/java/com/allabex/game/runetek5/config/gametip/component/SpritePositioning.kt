/*
 * Holds a sprite id with its horizontal and vertical anchors and x/y offsets, and reports SPRITE
 * render details to tip code. decode reads the fields in constructor order: a big smart id, two
 * unsigned bytes indexing AnchorX and AnchorY, then two shorts.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.gametip.ITipDetails
import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY

open class SpritePositioning(@JvmField val spriteId: Int, @JvmField val horizontalAnchor: AnchorX, @JvmField val verticalAnchor: AnchorY, @JvmField val spriteOffsetX: Int, @JvmField val spriteOffsetY: Int,
) : ITipDetails {

    override val renderDetails: TipRenderDetails get() {
        return TipRenderDetails.SPRITE
    }

    companion object {

        /**
         * An anchor byte at or past the enum's value count throws an index exception.
         */
        @JvmStatic
        fun decode(buffer: Packet): SpritePositioning =
            SpritePositioning(
                buffer.readBigSmart(), AnchorX.values()[buffer.readUByte()], AnchorY.values()[buffer.readUByte()], buffer.readShort(), buffer.readShort()
            )
    }

}
