/*
 * Decodes an animation base from a byte array. The data starts with one unsigned byte giving the
 * transformation count n, then holds n type bytes, n shadow flags, n unsigned-short submesh
 * values, n label counts, and then each transformation's label bytes. The sections carry no
 * offsets, so they must be read in exactly this order.
 */
package com.allabex.game.runetek5.config.sequence.frameset

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Node

import kotlin.jvm.JvmField

class AnimBase(
    @JvmField public val id: Int,
    baseData: ByteArray
) : Node<AnimBase>() {
    @JvmField public val numTransformation: Int
    @JvmField public val transformationType: IntArray
    @JvmField public val labels: Array<IntArray>
    @JvmField public val shadowed: BooleanArray
    @JvmField public val submeshes: IntArray

    init {
        val stream = Packet(baseData)
        this.numTransformation = stream.readUByte()
        this.transformationType = IntArray(numTransformation)
        this.labels = Array(numTransformation) { IntArray(0) }
        this.shadowed = BooleanArray(numTransformation)
        this.submeshes = IntArray(numTransformation)

        for (i in 0 until numTransformation) {
            transformationType[i] = stream.readUByte()
            // Type 6 is handled as type 2
            if (transformationType[i] == 6) {
                transformationType[i] = 2
            }
        }

        for (i in 0 until numTransformation) {
            // Only a byte of exactly 1 sets the flag; every other value leaves it false.
            shadowed[i] = stream.readUByte() == 1
        }

        for (i in 0 until numTransformation) {
            submeshes[i] = stream.readUShort()
        }

        for (i in 0 until numTransformation) {
            // This loop only sizes each label array, and the next loop fills it. So all the count
            // bytes come before all the label bytes.
            labels[i] = IntArray(stream.readUByte())
        }

        for (i in 0 until numTransformation) {
            for (j in labels[i].indices) {
                labels[i][j] = stream.readUByte()
            }
        }
    }
}
