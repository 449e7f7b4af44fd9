package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!o")
public class LineRasterizer(
    private val startX: Int,
    private val startY: Int,
    private val endX: Int,
    private val endY: Int,
    @OriginalArg(4) strokeColor: Int,
    @OriginalArg(5) lineWidth: Int
) : TextureShapeRasterizer(-1, strokeColor, lineWidth) {

    @OriginalMember(owner = "client!o", name = "a", descriptor = "(III)V")
    override fun drawFilledAndStroked(@OriginalArg(0) width: Int, @OriginalArg(1) height: Int) {
    }

    @OriginalMember(owner = "client!o", name = "c", descriptor = "(III)V")
    override fun drawStroked(@OriginalArg(0) height: Int, @OriginalArg(1) width: Int) {
        // Endpoints use the same 4096-based fixed point as the other shapes, so for example 4096
        // maps to the full width.
        val pixelStartX = width * startX shr 12
        val pixelEndX = width * endX shr 12
        val pixelStartY = height * startY shr 12
        val pixelEndY = endY * height shr 12
        drawLine(pixelStartX, strokeColor, pixelStartY, pixelEndY, pixelEndX)
    }

    @OriginalMember(owner = "client!o", name = "b", descriptor = "(III)V")
    override fun drawFilled(@OriginalArg(1) width: Int, @OriginalArg(2) height: Int) {
    }

    public companion object {

        /**
         * Field order is start x, start y, end x and end y as signed shorts, then an unsigned
         * 24-bit colour and an unsigned byte of width. A null packet throws.
         */
        @JvmStatic
        @OriginalMember(owner = "client!qca", name = "a", descriptor = "(ILclient!cea;)Lclient!o;")
        public fun decode(@OriginalArg(1) packet: Packet?): LineRasterizer =
            LineRasterizer(
                packet!!.readShort(),
                packet.readShort(),
                packet.readShort(),
                packet.readShort(),
                packet.readUMedium(),
                packet.readUByte()
            )
    }
}
