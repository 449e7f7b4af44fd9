package com.allabex.game.runetek5.config.sequence.frameset

import com.allabex.game.runetek5.buffer.Packet

import kotlin.jvm.JvmField

/**
 * One keyframe of an animation over the transform groups of its [base].
 *
 * The data holds a header byte, the base id (unsigned short) and the number of groups described
 * (unsigned byte); then one flag byte per described group (bit 0..2: x, y and z are given, bits 3..4:
 * tweening properties), then the given values as signed smarts. A group whose flag is 0 is absent
 * from the frame; absent axes take the rest value of the group's type (128 for scales, else 0).
 * Rotations are 14-bit cyclic. Every translate, rotate or scale group is labelled with the most
 * recent origin group not yet present, so the model resets to that origin before moving.
 */
class AnimFrame(data: ByteArray, @JvmField val base: AnimBase) {
    @JvmField
    var numTransformations: Int = 0

    @JvmField
    var baseIndices: ShortArray? = null

    @JvmField
    var transformationX: ShortArray? = null

    @JvmField
    var transformationY: ShortArray? = null

    @JvmField
    var transformationZ: ShortArray? = null

    @JvmField
    var labels: ShortArray? = null

    @JvmField
    var tweeningProperties: ByteArray? = null

    @JvmField
    var modifiesAlpha: Boolean = false

    @JvmField
    var modifiesColor: Boolean = false

    @JvmField
    var modifiesBillboard: Boolean = false

    init {
        val header = Packet(data)
        // Skips the header byte and the unsigned-short base id, so the next byte read is the
        // described group count.
        header.currentPosition = 3
        // The count is clamped to the groups the base defines, so the flag loop never indexes past
        // transformationType.
        val described = minOf(header.readUByte(), base.numTransformation)
        val values = Packet(data)
        // Values start after the flag bytes, one flag byte per described group.
        values.currentPosition = header.currentPosition + described
        val indices = ShortArray(described)
        val xs = ShortArray(described)
        val ys = ShortArray(described)
        val zs = ShortArray(described)
        val frameLabels = ShortArray(described)
        val tweens = ByteArray(described)
        var count = 0
        // lastOrigin follows every origin group, even absent ones; lastLabeled is the last origin
        // already present or handed out as a label.
        var lastOrigin = -1
        var lastLabeled = -1
        for (group in 0 until described) {
            val flags = header.readUByte()
            val type = base.transformationType[group]
            if (type == TYPE_ORIGIN) {
                lastOrigin = group
            }
            if (flags == 0) {
                continue
            }
            // A present origin needs no reset, so the transforms after it get no label from it.
            if (type == TYPE_ORIGIN) {
                lastLabeled = group
            }
            var label = -1
            if (type == TYPE_TRANSLATE || type == TYPE_ROTATE || type == TYPE_SCALE) {
                // Only the first transform after an unlabelled origin gets the label. With an
                // absent origin 0, translate 1 gets label 0 and rotate 2 gets -1.
                if (lastOrigin > lastLabeled) {
                    label = lastOrigin
                    lastLabeled = lastOrigin
                }
            } else if (type == TYPE_ALPHA) {
                modifiesAlpha = true
            } else if (type == TYPE_COLOUR) {
                modifiesColor = true
            } else if (type >= TYPE_BILLBOARD_FIRST) {
                modifiesBillboard = true
            }
            val rest = if (type == TYPE_SCALE || type == TYPE_BILLBOARD_SCALE) 128 else 0
            var x = if (flags and 1 != 0) values.readSmart() else rest
            var y = if (flags and 2 != 0) values.readSmart() else rest
            var z = if (flags and 4 != 0) values.readSmart() else rest
            if (type == TYPE_ROTATE) {
                // Keeps rotations in 0..16383, so a signed -1 becomes 16383.
                x = x and ANGLE_MASK
                y = y and ANGLE_MASK
                z = z and ANGLE_MASK
            }
            indices[count] = group.toShort()
            frameLabels[count] = label.toShort()
            xs[count] = x.toShort()
            ys[count] = y.toShort()
            zs[count] = z.toShort()
            // Bits 3 and 4 give a tween value from 0 to 3.
            tweens[count] = (flags shr 3 and 3).toByte()
            count++
        }
        numTransformations = count
        // Trims to the present groups, so every array has numTransformations entries.
        baseIndices = indices.copyOf(count)
        transformationX = xs.copyOf(count)
        transformationY = ys.copyOf(count)
        transformationZ = zs.copyOf(count)
        labels = frameLabels.copyOf(count)
        tweeningProperties = tweens.copyOf(count)
    }

    private companion object {
        const val TYPE_ORIGIN: Int = 0
        const val TYPE_TRANSLATE: Int = 1
        const val TYPE_ROTATE: Int = 2
        const val TYPE_SCALE: Int = 3
        const val TYPE_ALPHA: Int = 5
        const val TYPE_COLOUR: Int = 7
        const val TYPE_BILLBOARD_FIRST: Int = 8
        const val TYPE_BILLBOARD_SCALE: Int = 10
        const val ANGLE_MASK: Int = (1 shl 14) - 1
    }
}
