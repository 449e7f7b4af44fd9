/*
 * Decodes a tip layout as a list of render components. The first byte is the component count. Each
 * component then starts with a type byte that indexes `TipRenderDetails` by ordinal, followed by
 * data that the second `decode` hands to the matching component decoder. Each decoder reads its
 * own fields straight from the shared buffer, so the components must be read in file order.
 */
package com.allabex.game.runetek5.config.gametip

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.gametip.component.AnchoredTextMeta
import com.allabex.game.runetek5.config.gametip.component.OutlinedNewsItem
import com.allabex.game.runetek5.config.gametip.component.RotatableSpritePositioning
import com.allabex.game.runetek5.config.gametip.component.SpritePositioning
import com.allabex.game.runetek5.config.gametip.component.TipsBackground
import com.allabex.game.runetek5.config.gametip.component.TipsSprite
import com.allabex.game.runetek5.config.gametip.component.decodeAnimatedLoadingBar
import com.allabex.game.runetek5.config.gametip.component.decodeColorLoadingBar
import com.allabex.game.runetek5.config.gametip.component.decodeMultiSpriteLoadingBar
import com.allabex.game.runetek5.config.gametip.component.decodeSpriteLoadingBar
import kotlin.jvm.JvmField

public class GameTipType {
    @JvmField
    public var tipDetailsCache: Array<ITipDetails?>? = null

    public fun decode(buffer: Packet) {
        // The count is one unsigned byte, so a layout holds 0 to 255 components; a count of 0
        // leaves an empty array rather than null.
        tipDetailsCache = arrayOfNulls(buffer.readUByte())
        val values = TipRenderDetails.values()
        for (i in tipDetailsCache!!.indices) {
            // The argument is evaluated first, so the type byte is read before the component body.
            // A byte of 10 or more is past the last ordinal and throws.
            tipDetailsCache!![i] = decode(buffer, values[buffer.readUByte()])
        }
    }

    /**
     * Picks the decoder for the given kind and returns what it decoded; the buffer must be
     * positioned just after the type byte.
     */
    public fun decode(buffer: Packet, details: TipRenderDetails): ITipDetails? {
        return when (details) {
            TipRenderDetails.BACKGROUND -> {
                TipsBackground.decode(buffer)
            }
            TipRenderDetails.COLOR_LOADING_BAR -> {
                decodeColorLoadingBar(buffer)
            }
            TipRenderDetails.OUTLINED -> {
                OutlinedNewsItem.decode(buffer)
            }
            TipRenderDetails.ROTATED_SPRITE -> {
                RotatableSpritePositioning.decode(buffer)
            }
            TipRenderDetails.SPRITE -> {
                SpritePositioning.decode(buffer)
            }
            TipRenderDetails.SPRITE_LOADING_BAR -> {
                decodeSpriteLoadingBar(buffer)
            }
            TipRenderDetails.MULTI_SPRITE_LOADING_BAR -> {
                decodeMultiSpriteLoadingBar(buffer)
            }
            TipRenderDetails.ANCHORED_TEXT -> {
                AnchoredTextMeta.decode(buffer)
            }
            TipRenderDetails.TIPS_SPRITE -> {
                TipsSprite.decode(buffer)
            }
            TipRenderDetails.ANIMATED_LOADING_BAR -> {
                decodeAnimatedLoadingBar(buffer)
            }
            else -> {
                null
            }
        }
    }
}
