/*
 * Cutscene action that plays one animation on a cutscene entity. It reads an entity index, a
 * sequence id and a flag. The id is copied into one slot per movement type, and the flag decides
 * which PlayerUpdate.animate overload receives it.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate

class CutsceneAnimatedMovement(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val entityIndex = buffer.readUShort()

    /**
     * Sized by MovementType. The fill in init must stay below the id's declaration, because fields
     * initialize in declaration order and an earlier fill would copy 0.
     */
    @JvmField
    val movementAnimations =
        IntArray(
            MovementType.values().size,
        )
    @JvmField
    val movementAnimationId = buffer.readBigSmart()

    init {
        // Every movement type uses the same animation.
        movementAnimations.fill(movementAnimationId, 0, movementAnimations.size)
    }

    /**
     * Read after the animation id, so moving this declaration upward would change which bytes it
     * takes from the buffer.
     */
    @JvmField
    val seqFlag = buffer.readInt()

    override fun perform() {
        val entity = CutsceneTypeList.CUTSCENE_ENTITIES!![entityIndex].getEntity()

        // Zero passes the whole movement-animation array at speed 0. Any other value plays the
        // single sequence with the flag attached.
        if (seqFlag == 0) {
            PlayerUpdate.animate(
                animable = entity,
                animationIds = movementAnimations,
                speed = 0,
                storeSteps = false,
            )
        } else {
            PlayerUpdate.animate(
                animable = entity,
                animations = intArrayOf(movementAnimationId),
                speeds = intArrayOf(0),
                animationFlags = intArrayOf(seqFlag),
            )
        }
    }

    override fun isFullyCached(): Boolean = TypeLists.SEQ!!.list(movementAnimationId).ready()
}
