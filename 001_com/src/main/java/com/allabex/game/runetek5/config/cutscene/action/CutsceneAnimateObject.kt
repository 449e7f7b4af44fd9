/*
 * Cutscene action that starts an animation on a placed cutscene object. It reads an object index
 * and a sequence id. When performed, it looks the object up in the cutscene object table and
 * passes the object's plane, coordinates, shape group, shape and rotation, together with the
 * sequence, to the scene graph.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.scene.SceneGraph

class CutsceneAnimateObject(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val objectIndex = buffer.readUShort()
    @JvmField
    val sequenceId = buffer.readBigSmart()

    override fun perform() {
        val cutsceneObject = CutsceneTypeList.CUTSCENE_OBJECTS!![objectIndex]
        SceneGraph.animateObject(
            cutsceneObject.plane,
            cutsceneObject.x,
            cutsceneObject.y,
            cutsceneObject.locShape.group,
            cutsceneObject.locShape.shape,
            cutsceneObject.rotation,
            sequenceId,
        )
    }

    /**
     * Only the sequence's readiness is checked here.
     */
    override fun isFullyCached(): Boolean = TypeLists.SEQ!!.list(sequenceId).ready()
}
