package com.allabex.game.runetek5.config.mapsprite

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

/**
 * A map icon: the sprite drawn for it, the colour of the disc behind it (0 for none) and whether
 * the sprite is drawn at double size.
 *
 * Opcodes: 1 the sprite (big smart), 2 the background colour (medium), 3 drawn at double size.
 */
class MapSpriteType {
    @JvmField
    var mapSpriteTypeList: MapSpriteTypeList? = null

    @JvmField
    var fileId: Int = -1

    @JvmField
    var backgroundColor: Int = 0

    @JvmField
    var requiresUpscaling: Boolean = false

    /**
     * Reads opcodes until opcode 0.
     */
    fun decode(packet: Packet) {
        while (true) {
            val opcode = packet.readUByte()
            if (opcode == 0) {
                return
            }
            decode(packet, opcode)
        }
    }

    fun decode(packet: Packet, opcode: Int) {
        when (opcode) {
            1 -> fileId = packet.readBigSmart()
            2 -> backgroundColor = packet.readUMedium()
            // Opcode 3 carries no value, so no bytes are read for it.
            3 -> requiresUpscaling = true
        }
    }

    /**
     * Whether the sprite file is available.
     */
    fun ready(): Boolean = fileId == -1 || mapSpriteTypeList!!.spriteResource.isFileCached(fileId)

    /**
     * The sprite turned by [rotation] quarter turns (counter-clockwise) and mirrored when
     * [flipped]; null while the sprite file is not available. Sprites are cached per toolkit,
     * rotation and mirroring.
     */
    fun createRotatedNativeSprite(toolkit: AbstractToolkit, rotation: Int, flipped: Boolean): NativeSprite? {
        // Only types made by MapSpriteTypeList.list have this set. Any other type fails here.
        val list = mapSpriteTypeList!!
        // Key bits: renderId from bit 40, rotation in bits 36-37, flip at bit 32, fileId below
        // that. For example, renderId 1, rotation 1, flipped, fileId 7 gives 0x11100000007.
        // Rotations 1 and 5 share a key.
        val key = (toolkit.renderId.toLong() shl 40) or ((rotation and 3).toLong() shl 36) or ((if (flipped) 1L else 0L) shl 32) or fileId.toLong()
        synchronized(list.spriteCache) {
            val cached = list.spriteCache.get(key) as NativeSprite?
            if (cached != null) {
                return cached
            }
        }
        // When the file is not loaded yet, null is returned and nothing is cached, so a later call
        // tries again.
        if (!list.spriteResource.isFileCached(fileId)) {
            return null
        }
        // Only the first frame of the sprite group is drawn.
        val spriteType: SpriteType = SpriteType.listGroup(list.spriteResource, fileId)?.firstOrNull() ?: return null
        // The sprite is mirrored before it is turned. For odd quarter turns, swapping these two
        // steps gives a different image.
        if (flipped) {
            spriteType.flipHorizontal()
        }
        for (turn in 0 until (rotation and 3)) {
            spriteType.rotate90DegLeft()
        }
        val sprite = toolkit.generateSprite(spriteType, true)
        synchronized(list.spriteCache) {
            list.spriteCache.put(sprite, key)
        }
        return sprite
    }
}
