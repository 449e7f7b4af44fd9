/*
 * Holds one hitbar config decoded from an opcode stream and builds its bar sprites on demand.
 * decode(Packet) reads opcodes until 0 and hands each one to decode(stream, opcode).
 * HitbarTypeList.list sets hitbarTypeList, which every sprite method dereferences, so a type made
 * any other way needs it set before a getter runs. Each getter looks up the shared sprite cache by
 * sprite id and, on a miss, calls generateSprites, which fills every missing bar at once; the
 * p-variants fall back to the plain bars when unset.
 */
package com.allabex.game.runetek5.config.hitbar

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.toolkit.AbstractToolkit

class HitbarType {
    @JvmField
    var hitbarAlpha = 255
    @JvmField
    var priority = 255
    /**
     * Stays -1 unless opcode 4 sets it to 0 or opcode 11 reads a value.
     */
    @JvmField
    var fadeStartOffset = -1
    @JvmField
    var fadeOutDuration = 70
    /**
     * Fixed at 1; no opcode changes it.
     */
    @JvmField
    val animationStepSize = 1
    @JvmField
    var hitbarTypeList: HitbarTypeList? = null
    /**
     * -1 means no sprite: getGreenBar and getRedBar return null, and the p-variants fall back to
     * them.
     */
    @JvmField
    var greenBarSpriteId = -1
    @JvmField
    var redBarSpriteId = -1
    @JvmField
    var pGreenBarSpriteId = -1
    @JvmField
    var pRedBarSpriteId = -1
    fun decode(stream: Packet, opcode: Int) {
        when (opcode) {
            // Opcodes 1 and 6 read and discard their value, so the next opcode is read from the
            // right place.
            1 -> stream.readUShort()
            2 -> hitbarAlpha = stream.readUByte()
            3 -> priority = stream.readUByte()
            // Opcode 4 carries no data; it only sets the fade start to 0.
            4 -> fadeStartOffset = 0
            5 -> fadeOutDuration = stream.readUShort()
            6 -> stream.readUByte()
            7 -> greenBarSpriteId = stream.readBigSmart()
            8 -> redBarSpriteId = stream.readBigSmart()
            9 -> pGreenBarSpriteId = stream.readBigSmart()
            10 -> pRedBarSpriteId = stream.readBigSmart()
            11 -> fadeStartOffset = stream.readUShort()
        }
    }

    fun decode(stream: Packet) {
        while (true) {
            val opcode = stream.readUByte()
            // Opcode 0 ends the record, so a record holding only 0 keeps every default.
            if (opcode == 0) {
                break
            }
            decode(stream, opcode)
        }
    }

    fun generateSprites(toolkit: AbstractToolkit) {
        val spriteResource: Js5ResourceProvider = hitbarTypeList!!.spriteResource
        // A bar is built only when its id is set, not already cached, and its file is cached in
        // the sprite resource; otherwise it is skipped and the getter returns null until a later
        // call finds the file ready.
        if (greenBarSpriteId >= 0 && hitbarTypeList!!.spriteCache[greenBarSpriteId.toLong()] == null && spriteResource.isFileCached(greenBarSpriteId)) {
            val spriteType = SpriteType.listSingle(spriteResource, greenBarSpriteId)!!
            // Stored under the sprite id, so hitbar types that use the same id share one sprite.
            hitbarTypeList!!.spriteCache.put(toolkit.generateSprite(spriteType, true), greenBarSpriteId.toLong())
        }
        if (redBarSpriteId >= 0 && hitbarTypeList!!.spriteCache[redBarSpriteId.toLong()] == null && spriteResource.isFileCached(redBarSpriteId)) {
            val spriteType = SpriteType.listSingle(spriteResource, redBarSpriteId)!!
            hitbarTypeList!!.spriteCache.put(toolkit.generateSprite(spriteType, true), redBarSpriteId.toLong())
        }
        if (pGreenBarSpriteId >= 0 && hitbarTypeList!!.spriteCache[pGreenBarSpriteId.toLong()] == null && spriteResource.isFileCached(pGreenBarSpriteId)) {
            val spriteType = SpriteType.listSingle(spriteResource, pGreenBarSpriteId)!!
            hitbarTypeList!!.spriteCache.put(toolkit.generateSprite(spriteType, true), pGreenBarSpriteId.toLong())
        }
        if (pRedBarSpriteId >= 0 && hitbarTypeList!!.spriteCache[pRedBarSpriteId.toLong()] == null && spriteResource.isFileCached(pRedBarSpriteId)) {
            val spriteType = SpriteType.listSingle(spriteResource, pRedBarSpriteId)!!
            hitbarTypeList!!.spriteCache.put(toolkit.generateSprite(spriteType, true), pRedBarSpriteId.toLong())
        }
    }

    /**
     * Returns null when no id is set or the sprite still can't be built; a miss also builds the
     * other three bars.
     */
    fun getGreenBar(toolkit: AbstractToolkit): NativeSprite? {
        if (greenBarSpriteId < 0) {
            return null
        }
        var hitbarSprite = hitbarTypeList!!.spriteCache[greenBarSpriteId.toLong()] as NativeSprite?
        if (hitbarSprite == null) {
            generateSprites(toolkit)
            hitbarSprite = hitbarTypeList!!.spriteCache[greenBarSpriteId.toLong()] as NativeSprite?
        }
        return hitbarSprite
    }

    fun getRedBar(toolkit: AbstractToolkit): NativeSprite? {
        if (redBarSpriteId < 0) {
            return null
        }
        var hitbarSprite = hitbarTypeList!!.spriteCache[redBarSpriteId.toLong()] as NativeSprite?
        if (hitbarSprite == null) {
            generateSprites(toolkit)
            hitbarSprite = hitbarTypeList!!.spriteCache[redBarSpriteId.toLong()] as NativeSprite?
        }
        return hitbarSprite
    }

    /**
     * Example: with pGreenBarSpriteId -1 and greenBarSpriteId 5, this returns the sprite cached
     * under 5.
     */
    fun getPGreenBar(toolkit: AbstractToolkit): NativeSprite? {
        if (pGreenBarSpriteId < 0) {
            return getGreenBar(toolkit)
        }
        var hitbarSprite = hitbarTypeList!!.spriteCache[pGreenBarSpriteId.toLong()] as NativeSprite?
        if (hitbarSprite == null) {
            generateSprites(toolkit)
            hitbarSprite = hitbarTypeList!!.spriteCache[pGreenBarSpriteId.toLong()] as NativeSprite?
        }
        return hitbarSprite
    }

    fun getPRedBar(toolkit: AbstractToolkit): NativeSprite? {
        // Falls back to the plain red bar, which may itself be null when redBarSpriteId is also
        // unset.
        if (pRedBarSpriteId < 0) {
            return getRedBar(toolkit)
        }
        var hitbarSprite = hitbarTypeList!!.spriteCache[pRedBarSpriteId.toLong()] as NativeSprite?
        if (hitbarSprite == null) {
            generateSprites(toolkit)
            hitbarSprite = hitbarTypeList!!.spriteCache[pRedBarSpriteId.toLong()] as NativeSprite?
        }
        return hitbarSprite
    }
}
