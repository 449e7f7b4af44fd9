/*
 * A sprite placement with an extra angle value, reported as the rotated-sprite render kind. It has
 * two decoders with different layouts: decode here reads every field itself and takes the angle
 * with readShort, while decodeRotatable reads the base through SpritePositioning.decode and the
 * angle with readMedium.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public class RotatableSpritePositioning(
    spriteId: Int,
    anchorX: AnchorX,
    anchorY: AnchorY,
    offsetX: Int,
    offsetY: Int,
    @JvmField public val utAngle: Int
) : SpritePositioning(spriteId, anchorX, anchorY, offsetX, offsetY) {
    override val renderDetails: TipRenderDetails
        get() = TipRenderDetails.ROTATED_SPRITE

    companion object {
        @JvmStatic
        public fun decode(buffer: Packet): RotatableSpritePositioning {
            // The field order is sprite id, two anchor bytes, two offsets, then the angle.
            val spriteId: Int = buffer.readBigSmart()
            val anchorX: AnchorX = AnchorX.values()[buffer.readUByte()]
            val anchorY: AnchorY = AnchorY.values()[buffer.readUByte()]
            val offsetX = buffer.readShort()
            val offsetY = buffer.readShort()
            val utAngle = buffer.readShort()
            return RotatableSpritePositioning(spriteId, anchorX, anchorY, offsetX, offsetY, utAngle)
        }
    }
}
