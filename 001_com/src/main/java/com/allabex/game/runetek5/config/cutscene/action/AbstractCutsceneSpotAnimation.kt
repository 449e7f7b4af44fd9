/*
 * Base for spot-animation cutscene actions. It reads the graphic id, rotation and display height
 * before any subclass field. It counts as cached only when the graphic's model and that graphic's
 * sequence are both ready.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.cutscene.CutsceneAction

abstract class AbstractCutsceneSpotAnimation(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val gfxId = buffer.readUShort()
    @JvmField
    val rotation = buffer.readUShort()
    @JvmField
    val displayHeight = buffer.readUByte()

    override fun isFullyCached(): Boolean {
        val gfxType = TypeLists.SPOT_ANIM!!.list(gfxId)
        var ready = gfxType.isModelLoaded
        // The sequence id comes from the spot-animation type, not from this action's own fields.
        ready = ready and TypeLists.SEQ!!.list(gfxType.sequenceId).ready()
        return ready
    }
}
