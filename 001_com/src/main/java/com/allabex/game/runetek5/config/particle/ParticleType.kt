/*
 * Describes one particle definition. decode(Packet) walks unsigned-byte opcodes until 0, each
 * filling rotation, offsets, type and size multiplier, handling type or a flag. setDefaults must
 * run after decoding to derive rotationCosine, size3d and uid. The companion holds state shared
 * with ParticleTypeList: an LRU cache of decoded types, plus a 16-slot array, node map and counter
 * for types with handling type 2.
 */
package com.allabex.game.runetek5.config.particle

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.sqrt

class ParticleType {

    @JvmField
    var partileFileId: Int = 0
    @JvmField
    var type: Int = 0
    @JvmField
    var sizeMultiplier: Int = 0
    @JvmField
    var offsetX: Int = 0
    @JvmField
    var offsetY: Int = 0
    @JvmField
    var offsetZ: Int = 0
    @JvmField
    var particleHandlingType: Int = 0
    @JvmField
    var verticeCalculationType: Int = 0
    @JvmField
    var currentOffset: Int = 0
    @JvmField
    var rotationCosine: Int = 0
    @JvmField
    var size3d: Int = 0
    @JvmField
    var uid: Long = 0
    @JvmField
    var rotation: Int = 0
    @JvmField
    var invert: Boolean = false



    fun decode(buffer: Packet) {

        while (true) {
            val opcode = (buffer.readUByte())
            if (opcode == 0) return
            decode(buffer, opcode)
        }
    }

    fun decode(stream: Packet, opcode: Int) {
        when(opcode) {
            1 -> rotation = stream.readUShort()
            // The byte is read and dropped so the opcodes after it start at the right position.
            2 -> stream.readUByte()
            3 -> {
                offsetX = stream.readInt()
                offsetY = stream.readInt()
                offsetZ = stream.readInt()
            }
            4 -> {
                type = stream.readUByte()
                sizeMultiplier = stream.readInt()
            }
            6 -> particleHandlingType = stream.readUByte()
            8 -> currentOffset = 1
            9 -> verticeCalculationType = 1
            10 -> invert = true
            else -> {}
        }
    }

    fun setDefaults() {
        rotationCosine = MathUtils.COSINE[(rotation shl 3)]
        // size3d is the integer length of the offset vector, and the squares are taken as Long so
        // large Int offsets do not overflow; for example, offsets (3, 4, 0) give 5.
        size3d = sqrt((offsetX.toLong() * offsetX + offsetY.toLong() * offsetY + offsetZ.toLong() * offsetZ).toDouble()).toInt()
        // Keeps the divisions below from dividing by zero when opcode 4 was absent or stored 0.
        if (this.sizeMultiplier == 0) {
            this.sizeMultiplier = 1
        }
        // Type 0 gives Int.MAX_VALUE, type 2 gives size3d*8/sizeMultiplier and type 1 the square
        // of that, so size3d 5 and multiplier 2 give 20 for type 2 and 400 for type 1. Any other
        // type leaves uid unchanged.
        when (type) {
            0 -> uid = 2147483647L
            1 -> {
                uid = this.size3d * 8L / this.sizeMultiplier
                this.uid *= this.uid
            }
            2 -> this.uid = this.size3d * 8L / this.sizeMultiplier
        }
        // The sign flip comes after uid is computed, so uid always uses the positive length.
        if (this.invert) {
            this.size3d *= -1
        }
    }

    companion object {

        @JvmField
        val particleTypes = arrayOfNulls<ParticleType>(16)

        @JvmField
        val particleTypeCache: IterableNodeMap<*> = IterableNodeMap<IntNode>(16)

        @JvmField
        var particleType = 0

        @JvmField
        val particleCache = LRUCache(64)

        @JvmStatic
        fun resetCache() {
            particleCache.reset()
        }

    }
}
