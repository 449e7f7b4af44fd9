package com.allabex.game.runetek5.config.bas

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.utils.MathUtils

import kotlin.jvm.JvmField

/**
 * A base animation set ("render anim"): the animations an entity stands, turns, walks, runs and
 * teleports with, how its model's submeshes are placed, and how it leans on slopes.
 *
 * Opcodes (sequence ids are unsigned shorts, 65535 for none): 1 stand and walk; 2 run; 3 teleport;
 * 4, 5, 6 the three walk, run and teleport directions (back, left, right); 7, 8, 9, 10 the
 * counter-clockwise and clockwise turns while standing, walking, running and teleporting; 11 the
 * random stand animations (count, then id and chance pairs); 12, 13, 14 the submesh
 * transformations, projection offsets and equipment transforms (count, then slot byte and six
 * shorts each); 15 model width and length; 16 the hill rotations on x and z; 17 the roll and pitch
 * target angles; 18 no shadow; 19 the icon height; 20 the turn angle adjustment.
 */
class BasType {
    @JvmField
    var basTypeList: BasTypeList? = null

    @JvmField
    var standSequenceId: Int = -1

    @JvmField
    var walkSequence: Int = -1

    @JvmField
    var runningSequence: Int = -1

    @JvmField
    var teleportSequence: Int = -1

    @JvmField
    var walkDir1: Int = -1

    @JvmField
    var walkDir2: Int = -1

    @JvmField
    var walkDir3: Int = -1

    @JvmField
    var runDir1: Int = -1

    @JvmField
    var runDir2: Int = -1

    @JvmField
    var runDir3: Int = -1

    @JvmField
    var teleDir1: Int = -1

    @JvmField
    var teleDir2: Int = -1

    @JvmField
    var teleDir3: Int = -1

    @JvmField
    var standTurnCcwSequence: Int = -1

    @JvmField
    var standTurnCwSequence: Int = -1

    @JvmField
    var walkTurnCcwSequence: Int = -1

    @JvmField
    var walkTurnCwSequence: Int = -1

    @JvmField
    var runTurnCcwSequence: Int = -1

    @JvmField
    var runTurnCwSequence: Int = -1

    @JvmField
    var teleTurnCcwSequence: Int = -1

    @JvmField
    var teleTurnCwSequence: Int = -1

    @JvmField
    var randomStandSequences: IntArray? = null

    @JvmField
    var randomStandSequenceChances: IntArray? = null

    /**
     * Per submesh: x, y and z offset, then the rotation about x, y and z (14-bit angles).
     */
    @JvmField
    var objVerticeTransformations: Array<IntArray?>? = null

    @JvmField
    var projectionOffset: Array<IntArray?>? = null

    /**
     * Per worn slot: the same six values for the item worn there.
     */
    @JvmField
    var equipmentTransforms: Array<IntArray?>? = null

    @JvmField
    var modelWidth: Int = 0

    @JvmField
    var modelLength: Int = 0

    @JvmField
    var hillRotateX: Int = 0

    @JvmField
    var hillRotateZ: Int = 0

    @JvmField
    var rollTargetAngle: Int = 0

    @JvmField
    var pitchTargetAngle: Int = 0

    @JvmField
    var rendersShadow: Boolean = true

    @JvmField
    var iconHeightOverride: Int = -1

    @JvmField
    var turnAngleAdjustment: Int = 0

    private var matrices: Array<Matrix43?>? = null

    /**
     * The stand animation, the same as [standSequenceId].
     */
    val standSequence: Int
        get() = standSequenceId

    /**
     * One matrix per submesh with a transformation, placing the submesh at its pivot; null for
     * none.
     */
    val submeshMatrices: Array<Matrix43?>?
        get() {
            val transformations = objVerticeTransformations ?: return null
            if (matrices == null) {
                val built = arrayOfNulls<Matrix43>(12)
                for (index in 0 until minOf(12, transformations.size)) {
                    val t = transformations[index] ?: continue
                    val matrix = Matrix43()
                    if (t[3] != 0) {
                        matrix.rotateMatrix(1.0f, 0.0f, 0.0f, MathUtils.getTheta(t[3]))
                    }
                    if (t[4] != 0) {
                        matrix.rotateMatrix(0.0f, 1.0f, 0.0f, MathUtils.getTheta(t[4]))
                    }
                    if (t[5] != 0) {
                        matrix.rotateMatrix(0.0f, 0.0f, 1.0f, MathUtils.getTheta(t[5]))
                    }
                    matrix.translate(t[0].toFloat(), t[1].toFloat(), t[2].toFloat())
                    built[index] = matrix
                }
                matrices = built
            }
            return matrices
        }

    /**
     * Whether [moveAnim] is one of the animations this set stands with.
     */
    fun isStandAnimation(moveAnim: Int): Boolean {
        if (moveAnim == -1) {
            return false
        }
        if (moveAnim == standSequenceId) {
            return true
        }
        return randomStandSequences?.contains(moveAnim) == true
    }

    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUByte()
            if (opcode == 0) {
                return
            }
            decode(packet, opcode)
        }
    }

    private fun sequence(packet: Packet): Int {
        val id = packet.readUShort()
        return if (id == 65535) -1 else id
    }

    private fun transformations(packet: Packet): Array<IntArray?> {
        val count = packet.readUByte()
        val table = arrayOfNulls<IntArray>(12)
        for (i in 0 until count) {
            val slot = packet.readUByte()
            val values = IntArray(6) { packet.readShort() }
            if (slot < table.size) {
                table[slot] = values
            }
        }
        return table
    }

    fun decode(packet: Packet, opcode: Int) {
        when (opcode) {
            1 -> {
                standSequenceId = sequence(packet)
                walkSequence = sequence(packet)
            }
            2 -> runningSequence = sequence(packet)
            3 -> teleportSequence = sequence(packet)
            4 -> {
                walkDir1 = sequence(packet)
                walkDir2 = sequence(packet)
                walkDir3 = sequence(packet)
            }
            5 -> {
                runDir1 = sequence(packet)
                runDir2 = sequence(packet)
                runDir3 = sequence(packet)
            }
            6 -> {
                teleDir1 = sequence(packet)
                teleDir2 = sequence(packet)
                teleDir3 = sequence(packet)
            }
            7 -> {
                standTurnCcwSequence = sequence(packet)
                standTurnCwSequence = sequence(packet)
            }
            8 -> {
                walkTurnCcwSequence = sequence(packet)
                walkTurnCwSequence = sequence(packet)
            }
            9 -> {
                runTurnCcwSequence = sequence(packet)
                runTurnCwSequence = sequence(packet)
            }
            10 -> {
                teleTurnCcwSequence = sequence(packet)
                teleTurnCwSequence = sequence(packet)
            }
            11 -> {
                val count = packet.readUByte()
                randomStandSequences = IntArray(count)
                randomStandSequenceChances = IntArray(count)
                for (i in 0 until count) {
                    randomStandSequences!![i] = sequence(packet)
                    randomStandSequenceChances!![i] = packet.readUByte()
                }
            }
            12 -> {
                objVerticeTransformations = transformations(packet)
                matrices = null
            }
            13 -> projectionOffset = transformations(packet)
            14 -> equipmentTransforms = transformations(packet)
            15 -> {
                modelWidth = packet.readUShort()
                modelLength = packet.readUShort()
            }
            16 -> {
                hillRotateX = packet.readShort()
                hillRotateZ = packet.readShort()
            }
            17 -> {
                rollTargetAngle = packet.readUShort()
                pitchTargetAngle = packet.readUShort()
            }
            18 -> rendersShadow = false
            19 -> iconHeightOverride = packet.readUShort()
            20 -> turnAngleAdjustment = packet.readUShort()
        }
    }
}
