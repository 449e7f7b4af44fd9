/*
 * Holds a cursor definition: a sprite id from opcode 1 and a hotspot from opcode 2. Opcodes are
 * read until a zero terminator. The sprite getter resolves the id through the owning
 * CursorTypeList's sprite cache and resource, so cursorTypeList must be set before the sprite is
 * requested.
 */
package com.allabex.game.runetek5.config.cursor

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.graphics.sprite.SpriteType

class CursorType {
    @JvmField
    var cursorTypeList: CursorTypeList? = null
    @JvmField
    var spriteId = 0
    @JvmField
    var hotspotPointX = 0
    @JvmField
    var hotspotPointY = 0
    fun decode(buffer: Packet) {
        while (true) {
            val opcode: Int = buffer.readUByte()
            if (opcode == 0) {
                break
            }
            decodeOpcode(buffer, opcode)
        }
    }

    fun decodeOpcode(buffer: Packet, opcode: Int) {
        when (opcode) {
            1 -> spriteId = buffer.readBigSmart()
            2 -> {
                hotspotPointX = buffer.readUByte()
                hotspotPointY = buffer.readUByte()
            }
            else -> {}
        }
    }

    val sprite: SpriteType?
        @Synchronized get() {
            val sprite = cursorTypeList!!.spriteCache[spriteId.toLong()] as SpriteType?
            if (sprite == null) {
                val spritetype = SpriteType.listSingle(cursorTypeList!!.spriteResource, spriteId,0)
                if (spritetype != null) {
                    cursorTypeList!!.spriteCache.put(spritetype, spriteId.toLong())
                }

                return spritetype
            }
            return sprite
        }
}
