/*
 * Cutscene action that plays a spot animation on a cutscene entity. It adds a target index, a slot
 * index and an adjustment type after the graphic fields that the base class reads first.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList

class CutsceneEntitySpotAnimation(
    buffer: Packet,
) : AbstractCutsceneSpotAnimation(buffer) {
    @JvmField
    val targetIndex = buffer.readUShort()
    @JvmField
    val spotAnimationIndex = buffer.readUByte()
    @JvmField
    val adjustmentType = buffer.readUShort()

    override fun perform() {
        // Height is packed into the upper 16 bits and rotation into the lower 16; height 2 with
        // rotation 100 packs to 0x20064.
        CutsceneTypeList.CUTSCENE_ENTITIES!![targetIndex].getEntity().playSpotAnimation(
            reqSpotAnimationId = gfxId,
            bitpackedSpeedHeight = (displayHeight shl 16) or (rotation and 0xFFFF),
            rotation = 0,
            adjustmentType = adjustmentType,
            adjustReplaymode = false,
            spotAnimationIndex = spotAnimationIndex,
        )
    }
}
