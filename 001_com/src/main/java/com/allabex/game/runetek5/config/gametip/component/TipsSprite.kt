/*
 * Tip component naming one sprite file and tagged with TIPS_SPRITE render details. Unlike
 * SpritePositioning, it carries no anchors or offsets.
 */
package com.allabex.game.runetek5.config.gametip.component

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.gametip.ITipDetails
import com.allabex.game.runetek5.config.gametip.TipRenderDetails

class TipsSprite constructor(@JvmField val spriteFileId: Int) : ITipDetails {

    override val renderDetails: TipRenderDetails get() {
        return TipRenderDetails.TIPS_SPRITE
    }

    companion object {
        @JvmStatic
        fun decode(buffer: Packet): TipsSprite {
            // Read as a big smart, so the id is not limited to 16 bits.
            val fileId = buffer.readBigSmart();

            return TipsSprite(fileId);
        }
    }
}
