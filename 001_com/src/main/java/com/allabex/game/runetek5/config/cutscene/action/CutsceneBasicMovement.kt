/*
 * Cutscene action that moves a cutscene entity along a stored movement. It reads an entity index,
 * a movement index and a plane, looks up both tables, and lets the movement drive the entity on
 * that plane.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList

import kotlin.jvm.JvmField

class CutsceneBasicMovement(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val entityIndex = buffer.readUShort()
    @JvmField
    val movementIndex = buffer.readUShort()
    @JvmField
    val plane = buffer.readUByte()

    override fun perform() {
        val entity = CutsceneTypeList.CUTSCENE_ENTITIES!![entityIndex]
        val movement = CutsceneTypeList.CUTSCENE_ENTITY_MOVEMENTS!![movementIndex]

        movement.move(entity, plane)
    }

    companion object {
        @JvmField
        var musicFadeStep = 0
    }
}
