/*
 * Describes an anchored block of tip text with its alignment, line spacing, box size and colours,
 * and decodes it from a packet. decode reads each field in a fixed order and passes them straight
 * to the constructor, so the stream layout and the argument order must change together.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.gametip.ITipDetails
import com.allabex.game.runetek5.config.gametip.TipRenderDetails
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public class AnchoredTextMeta(
    @JvmField public val tipText: String,
    @JvmField public val anchorX: AnchorX,
    @JvmField public val anchorY: AnchorY,
    @JvmField public val offsetX: Int,
    @JvmField public val offsetY: Int,
    @JvmField public val textAllignment: Int,
    @JvmField public val textVerticalAllignment: Int,
    @JvmField public val lineSpacing: Int,
    @JvmField public val width: Int,
    @JvmField public val height: Int,
    @JvmField public val fileId: Int,
    @JvmField public val textColor: Int,
    @JvmField public val textShadowColor: Int
) : ITipDetails {
    override val renderDetails: TipRenderDetails
        get() = TipRenderDetails.ANCHORED_TEXT

    companion object {
        @JvmStatic
        public fun decode(buffer: Packet): AnchoredTextMeta {
            val tipText: String = buffer.readString()
            // An anchor byte at or past the number of entries in AnchorX or AnchorY makes this
            // array lookup throw, which aborts the whole decode.
            val anchorX: AnchorX = AnchorX.values()[buffer.readUByte()]
            val archorY: AnchorY = AnchorY.values()[buffer.readUByte()]
            val offsetX = buffer.readShort()
            val offsetY = buffer.readShort()
            val textAllignment: Int = buffer.readUByte()
            val textVerticalAllignment: Int = buffer.readUByte()
            val lineSpacing: Int = buffer.readUByte()
            val width = buffer.readUShort()
            val height = buffer.readUShort()
            val fileId = buffer.readBigSmart()
            val textColor = buffer.readInt()
            val textShadowColor = buffer.readInt()
            // Arguments are positional, so textAllignment, textVerticalAllignment and lineSpacing,
            // which are all single byte values, must stay in this order to land in the matching
            // fields.
            return AnchoredTextMeta(
                tipText,
                anchorX,
                archorY,
                offsetX,
                offsetY,
                textAllignment,
                textVerticalAllignment,
                lineSpacing,
                width,
                height,
                fileId,
                textColor,
                textShadowColor
            )
        }
    }
}
