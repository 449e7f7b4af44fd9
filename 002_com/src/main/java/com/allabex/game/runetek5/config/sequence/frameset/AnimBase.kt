package com.allabex.game.runetek5.config.sequence.frameset

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Node

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!raa")
public class AnimBase @OriginalMember(owner = "client!raa", name = "<init>", descriptor = "(I[B)V") constructor(@OriginalArg(0) id: Int, @OriginalArg(1) bytes: ByteArray?) : Node() {
    @JvmField
    @OriginalMember(owner = "client!raa", name = "s", descriptor = "I")
    val id: Int = id

    @JvmField
    @OriginalMember(owner = "client!raa", name = "z", descriptor = "I")
    val numTransformation: Int

    @JvmField
    @OriginalMember(owner = "client!raa", name = "t", descriptor = "[[I")
    val labels: Array<IntArray>

    @JvmField
    @OriginalMember(owner = "client!raa", name = "r", descriptor = "[I")
    val transformationType: IntArray

    @JvmField
    @OriginalMember(owner = "client!raa", name = "u", descriptor = "[I")
    val submeshes: IntArray

    @JvmField
    @OriginalMember(owner = "client!raa", name = "o", descriptor = "[Z")
    val shadowed: BooleanArray

    /**
     * Field order is fixed by the encoding: a count byte, then per-transformation types, shadow
     * flags, submesh shorts, label counts, then all label bytes, each section holding count
     * entries.
     */
    init {
        val packet: Packet = Packet(b = bytes)
        numTransformation = packet.readUByte()
        // Placeholders only; each is replaced once its label count has been read.
        labels = Array(numTransformation) { IntArray(0) }
        transformationType = IntArray(numTransformation)
        submeshes = IntArray(numTransformation)
        shadowed = BooleanArray(numTransformation)
        val count: Int = numTransformation
        for (i in 0 until count) {
            transformationType[i] = packet.readUByte()
            // type 6 is handled as type 2
            if (transformationType[i] == 6) {
                transformationType[i] = 2
            }
        }
        for (j in 0 until count) {
            // Only a byte of exactly 1 sets the flag; 0 and any other value read as false.
            shadowed.set(index = j, value = packet.readUByte() == 1);
        }
        for (k in 0 until count) {
            // Unsigned 16-bit, so values range 0 to 65535, unlike the single-byte fields around
            // it.
            submeshes[k] = packet.readUShort()
        }
        for (m in 0 until count) {
            // Sizes every label array before any label values are read, since all counts precede
            // all values.
            labels[m] = IntArray(packet.readUByte())
        }
        // Reads labels back to back, e.g. counts [2, 0, 1] consume 3 bytes in order: two for the
        // first, one for the third.
        for (transform in 0 until count) {
            val labelArray: IntArray = labels[transform]
            val length: Int = labelArray.size
            for (label in 0 until length) {
                labels[transform][label] = packet.readUByte()
            }
        }
    }
}
