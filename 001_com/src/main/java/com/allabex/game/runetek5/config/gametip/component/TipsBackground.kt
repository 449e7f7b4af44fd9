/*
 * Tip component carrying a single background color and tagged with BACKGROUND render details, so
 * tip code can tell it apart from the sprite components.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.gametip.ITipDetails
import com.allabex.game.runetek5.config.gametip.TipRenderDetails

class TipsBackground constructor(@JvmField val color: Int) : ITipDetails {

    override val renderDetails: TipRenderDetails get() {
        return TipRenderDetails.BACKGROUND
    }

    companion object {
        @JvmStatic
        fun decode(buffer: Packet): TipsBackground {
            // All four bytes of the int are kept as read.
            val color = buffer.readInt()
            return TipsBackground(color)
        }
    }
}
