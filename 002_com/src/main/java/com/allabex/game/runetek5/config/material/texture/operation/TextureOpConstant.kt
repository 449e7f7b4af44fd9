package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.config.material.texture.TextureRaster
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import com.allabex.game.runetek5.core.util.Arrays
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Has no child inputs. Every pixel of every row is the same intensity, in 12-bit fixed point.
 */
@OriginalClass("client!pba")
class TextureOpConstant(@param:OriginalArg(0) @field:OriginalMember(
        owner = "client!pba",
        name = "M",
        descriptor = "I"
    ) private var intensity: Int
) : TextureOperation(0, true) {

    /**
     * Defaults to 4096, which is full intensity.
     */
    @OriginalMember(owner = "client!pba", name = "<init>", descriptor = "()V")
    constructor() : this(4096)

    @OriginalMember(owner = "client!pba", name = "c", descriptor = "(II)[I")
    override fun monochromeOutput(@OriginalArg(0) row: Int): IntArray {
        val image: IntArray = monochromeImageCache!!.get(row)!!
        // Fills the whole texture-op width with the constant, and only when the cached row is
        // dirty.
        if (monochromeImageCache!!.dirty) {
            Arrays.setVariables(image, 0, TextureRaster.currentWidth, intensity)
        }
        return image
    }

    @OriginalMember(owner = "client!pba", name = "a", descriptor = "(Lclient!cea;II)V")
    override fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        // Scales the 0..255 byte to the 0..4096 fixed-point range.
        if (opcode == 0) intensity = (packet!!.readUByte() shl 12) / 255
    }
}
