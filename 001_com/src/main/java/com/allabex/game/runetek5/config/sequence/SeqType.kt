/*
 * Describes one animation sequence decoded from an opcode stream. decode reads unsigned-byte
 * opcodes until a zero, and the per-opcode decode fills frame timings, interleave flags, sound
 * data and a parameter map. postDecode runs afterwards to resolve interruptType and moveType
 * values still at -1. ready asks seqtypelist for each frame's frameset, and the getCs2 lookups
 * read the parameter map with a fallback.
 */
package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.utils.MathUtils

class SeqType {

    @JvmField
    var id: Int = 0

    @JvmField
    var durations: IntArray? = null

    @JvmField
    var replayInterval: Int = -1

    @JvmField
    var interLeaveOrder: BooleanArray? = null

    @JvmField
    var frames: IntArray? = null

    @JvmField
    var priority: Int = 5

    @JvmField
    var replacementShield: Int = -1

    @JvmField
    var replacementWeapon: Int = -1

    @JvmField
    var replayCount: Int = 99

    @JvmField
    var interruptType: Int = -1

    @JvmField
    var moveType: Int = -1

    @JvmField
    var loopType: Int = 2

    @JvmField
    var interfaceFrames: IntArray? = null

    /**
     * Indexed by frame, with a null entry for a frame that has no sounds. Opcodes 19 and 20 size
     * their arrays from this field, so opcode 13 must come before them.
     */
    @JvmField
    var frameSounds: Array<IntArray?>? = null

    @JvmField
    var lights: Boolean = false

    @JvmField
    var tweened: Boolean = false

    @JvmField
    var vorbis: Boolean = false

    @JvmField
    var frameSoundVolume: IntArray? = null

    @JvmField
    var soundMaxDelay: IntArray? = null

    @JvmField
    var soundMinDelay: IntArray? = null

    /**
     * Must be set before ready is called on a sequence with frames, because ready dereferences it
     * with !!.
     */
    @JvmField
    var seqtypelist: SeqTypeList? = null

    @JvmField
    var parameters: IterableNodeMap<Node<*>>? = null

    fun decode(stream: Packet) {
        while (true) {
            val opcode = stream.readUByte()
            if (opcode == 0) break
            decode(stream, opcode)
        }
    }

    fun decode(stream: Packet, opcode: Int) {
        when (opcode) {
            // Opcode 1 reads count durations, then count low shorts for the frames, then count
            // high shorts. For example, low 5 and high 3 give frame 0x30005, and ready takes its
            // frameset as 0x30005 ushr 16 = 3.
            1 -> {
                val count = stream.readUShort()
                durations = IntArray(count)
                for (index in 0 until count) {
                    durations!![index] = stream.readUShort()
                }
                frames = IntArray(count)
                for (index in 0 until count) {
                    frames!![index] = stream.readUShort()
                }
                // The high halves come only after every low half, so the stream holds all the low
                // shorts before any high short.
                for (index in 0 until count) {
                    frames!![index] += stream.readUShort() shl 16
                }
            }
            2 -> replayInterval = stream.readUShort()
            3 -> {
                // The array covers every value readUByte can return, so any index from 0 to 255
                // fits. A count of 0 still leaves a non-null, all-false array, and postDecode
                // treats that as interleaved.
                interLeaveOrder = BooleanArray(256)
                val count = stream.readUByte()
                for (index in 0 until count) {
                    interLeaveOrder!![stream.readUByte()] = true
                }
            }
            5 -> priority = stream.readUByte()
            6 -> replacementShield = stream.readUShort()
            7 -> replacementWeapon = stream.readUShort()
            8 -> replayCount = stream.readUByte()
            9 -> interruptType = stream.readUByte()
            10 -> moveType = stream.readUByte()
            11 -> loopType = stream.readUByte()
            12 -> {
                val count = stream.readUByte()
                // Same layout as opcode 1 without durations: first all low shorts, then high
                // shorts added as bits 16 to 31. The count here is a byte, so there are at most
                // 255 entries.
                interfaceFrames = IntArray(count)
                for (index in 0 until count) {
                    interfaceFrames!![index] = stream.readUShort()
                }
                for (index in 0 until count) {
                    interfaceFrames!![index] += stream.readUShort() shl 16
                }
            }
            13 -> {
                val frameCount = stream.readUShort()
                frameSounds = arrayOfNulls(frameCount)
                for (frame in 0 until frameCount) {
                    val soundCount = stream.readUByte()
                    if (soundCount > 0) {
                        frameSounds!![frame] = IntArray(soundCount)
                        // A frame's first sound is read as a 3-byte value and any further ones as
                        // 2-byte values. A frame with a count of 0 keeps a null entry.
                        frameSounds!![frame]!![0] = stream.readUMedium()
                        for (alternativeSound in 1 until soundCount) {
                            frameSounds!![frame]!![alternativeSound] = stream.readUShort()
                        }
                    }
                }
            }
            14 -> lights = true
            15 -> tweened = true
            18 -> vorbis = true
            19 -> {
                if (frameSoundVolume == null) {
                    // Every volume starts at 0xFF. Each opcode 19 then reads a frame index byte,
                    // followed by the volume byte for that frame.
                    frameSoundVolume = IntArray(frameSounds!!.size)
                    val length = frameSounds!!.size
                    for (count in 0 until length) {
                        frameSoundVolume!![count] = 0xFF
                    }
                }
                frameSoundVolume!![stream.readUByte()] = stream.readUByte()
            }
            20 -> {
                if (soundMaxDelay == null || soundMinDelay == null) {
                    // Both delay arrays start at 256 for every frame. Each opcode 20 reads a frame
                    // index byte, then the max and min delay shorts.
                    soundMaxDelay = IntArray(frameSounds!!.size)
                    soundMinDelay = IntArray(frameSounds!!.size)
                    val length = frameSounds!!.size
                    for (count in 0 until length) {
                        soundMaxDelay!![count] = 256
                        soundMinDelay!![count] = 256
                    }
                }
                val count = stream.readUByte()
                soundMaxDelay!![count] = stream.readUShort()
                soundMinDelay!![count] = stream.readUShort()
            }
            249 -> {
                val count = stream.readUByte()
                if (parameters == null) {
                    // The map is sized from nextPowerOfTwo of the first opcode 249's count only.
                    // Each entry has a flag byte, a 3-byte key, and a string or 4-byte int value.
                    val index = MathUtils.nextPowerOfTwo(count)
                    parameters = IterableNodeMap(index)
                }
                for (index in 0 until count) {
                    val isString = stream.readUByte() == 1
                    val key = stream.readUMedium()
                    val value: Node<*> = if (isString) {
                        ObjectNode(stream.readString())
                    } else {
                        IntNode(stream.readInt())
                    }
                    parameters!!.put(value, key)
                }
            }
        }
    }

    fun postDecode() {
        // -1 means no opcode set the value. A sequence with an interleave array gets 2, and any
        // other gets 0.
        if (interruptType == -1) {
            if (interLeaveOrder != null) {
                interruptType = 2
            } else {
                interruptType = 0
            }
        }
        if (moveType == -1) {
            if (interLeaveOrder != null) {
                moveType = 2
            } else {
                moveType = 0
            }
        }
    }

    fun ready(): Boolean {
        // With no frames there is nothing to load, so the sequence counts as ready at once.
        if (frames == null) {
            return true
        }
        var fullyCached = true
        val frames = frames!!
        // The loop does not stop at the first miss, so listFrameset is called for every frame.
        for (index in frames.indices) {
            val frame = frames[index]
            if (seqtypelist!!.listFrameset(frame ushr 16) == null) {
                fullyCached = false
            }
        }
        return fullyCached
    }

    fun getCs2Integer(key: Int, defaultValue: Int): Int {
        if (parameters == null) {
            return defaultValue
        }
        // The entry must be an IntNode or absent. An ObjectNode under this key makes the cast
        // throw instead of returning defaultValue.
        val cs2Entry = parameters!![key] as IntNode?
        return cs2Entry?.value ?: defaultValue
    }

    fun getCs2Object(key: Int, defaultResult: String?): String? {
        if (parameters == null) {
            return defaultResult
        }
        // A missing key, or an ObjectNode whose value is not a String, gives defaultResult. An
        // IntNode under this key makes the cast throw.
        val cs2Entry = parameters!![key] as ObjectNode?
        return cs2Entry?.value as? String ?: defaultResult
    }

    companion object {
        /** Frames tweened because a plugin's animation filter asked for it (read by the smoke test). */
        @JvmField
        var pluginSmoothedCount = 0
    }
}
