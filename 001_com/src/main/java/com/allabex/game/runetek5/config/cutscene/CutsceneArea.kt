/*
 * Decodes one rectangular map area used by a cutscene from a packet: a packed 32-bit position
 * followed by six unsigned bytes, read in field order.
 */
package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Node

public class CutsceneArea(buffer: Packet) : Node<CutsceneArea>() {

    @JvmField
    public val plane: Int
    @JvmField
    public val regionX: Int
    @JvmField
    public val regionY: Int
    @JvmField
    public val width: Int
    @JvmField
    public val length: Int
    @JvmField
    public val cutscenePlane: Int
    @JvmField
    public val chunkBaseX: Int
    @JvmField
    public val chunkBaseY: Int
    @JvmField
    public val rotation: Int

    init {
        val position = buffer.readInt()
        // Bits 28-31 hold plane, bits 14-27 regionX and bits 0-13 regionY (16383 masks 14 bits);
        // for example, plane 1, x 3, y 5 packs to 268484613.
        plane = position ushr 28
        regionX = position ushr 14 and 16383
        regionY = position and 16383
        width = buffer.readUByte()
        length = buffer.readUByte()
        cutscenePlane = buffer.readUByte()
        chunkBaseX = buffer.readUByte()
        chunkBaseY = buffer.readUByte()
        rotation = buffer.readUByte()
    }
}
