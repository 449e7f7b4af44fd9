/*
 * Describes an anchored news item box with its size, text, shade and background colours and an
 * outline flag, and decodes it from a packet. decode reads the eleven fields in stream order and
 * passes them positionally to the constructor.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.gametip.ITipDetails
import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public class OutlinedNewsItem(
    @JvmField public val newsitemId: Int,
    @JvmField public val horizontalAnchor: AnchorX,
    @JvmField public val verticalAnchor: AnchorY,
    @JvmField public val offsetX: Int,
    @JvmField public val offsetY: Int,
    @JvmField public val width: Int,
    @JvmField public val height: Int,
    @JvmField public val textColor: Int,
    @JvmField public val shadeColor: Int,
    @JvmField public val backgroundColor: Int,
    @JvmField public val drawOutline: Boolean
) : ITipDetails {
    override val renderDetails: TipRenderDetails
        get() = TipRenderDetails.OUTLINED

    companion object {
        @JvmStatic
        public fun decode(buffer: Packet): OutlinedNewsItem {
            // The news item id comes from a single readUByte call.
            val newsitemId = buffer.readUByte()
            // An anchor byte past the last enum entry makes the values() lookup throw.
            val horizontalAnchor = AnchorX.values()[buffer.readUByte()]
            val verticalAnchor = AnchorY.values()[buffer.readUByte()]
            val offsetX = buffer.readShort()
            val offsetY = buffer.readShort()
            val width = buffer.readUShort()
            val height = buffer.readUShort()
            val textColor = buffer.readInt()
            // The shade colour is read into textShadeColor and stored in the shadeColor field.
            val textShadeColor = buffer.readInt()
            val backgroundColor = buffer.readInt()
            // Only a byte of exactly 1 gives true; 0, 2 or any other value gives false.
            val drawOutline = buffer.readUByte() == 1
            return OutlinedNewsItem(
                newsitemId,
                horizontalAnchor,
                verticalAnchor,
                offsetX,
                offsetY,
                width,
                height,
                textColor,
                textShadeColor,
                backgroundColor,
                drawOutline
            )
        }
    }
}
