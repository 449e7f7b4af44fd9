/*
 * Decodes a list of movement steps, each a type byte plus an x, y pair, and replays them on a
 * cutscene entity. move places the entity at the first step, then loads every step into the
 * entity's pending movement queue.
 */
package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.sequence.MovementType

public class CutsceneEntityMovement(buffer: Packet) {

    @JvmField
    public val movementTypes: IntArray
    @JvmField
    public val bitpackedPositions: IntArray

    init {
        val stepCount = buffer.readUSmart()
        movementTypes = IntArray(stepCount)
        bitpackedPositions = IntArray(stepCount)
        for (index in 0 until stepCount) {
            val movementType = buffer.readUByte()
            movementTypes[index] = movementType
            val x = buffer.readUShort()
            val y = buffer.readUShort()
            // x goes in the high 16 bits and y in the low 16: x 3200, y 3201 packs to 209718401.
            bitpackedPositions[index] = y + (x shl 16)
        }
    }

    public fun move(entity: CutsceneEntity, plane: Int) {
        // The first step is the start position, so an empty step list throws here.
        val bitpackedStartposition = bitpackedPositions[0]
        entity.move(plane, bitpackedStartposition ushr 16, bitpackedStartposition and 65535)
        val pathingEntity = entity.getEntity()
        pathingEntity.movementStepsLeft = 0
        // The step count is zeroed first, then steps are written in reverse, so the last step
        // lands at queue index 0 and the first at the top.
        for (index in movementTypes.size - 1 downTo 0) {
            val type = movementTypes[index]
            val position = bitpackedPositions[index]
            pathingEntity.movementBaseX[pathingEntity.movementStepsLeft] = position shr 16
            pathingEntity.movementBaseY[pathingEntity.movementStepsLeft] = position and 65535
            var type2 = MovementType.WALKING.id
            // Type 0 maps to half walk, 2 to running, and any other value to walking.
            when (type) {
                0 -> type2 = MovementType.HALF_WALK.id
                2 -> type2 = MovementType.RUNNING.id
            }
            pathingEntity.movementTypes[pathingEntity.movementStepsLeft] = type2
            pathingEntity.movementStepsLeft++
        }
    }
}
