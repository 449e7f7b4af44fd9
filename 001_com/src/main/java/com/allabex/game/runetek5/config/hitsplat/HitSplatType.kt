/*
 * Holds one hitsplat definition decoded from an opcode stream, and gives back its four sprites and
 * its label text for drawing. decode(Packet) reads opcode bytes until a zero and passes each one
 * to decode(Packet, Int), which fills the matching field. The sprite getters read the shared
 * spriteCache of the owning list. On a miss they call generateSprites, which builds every missing
 * sprite, and then look again. typelist must be set before any sprite method runs.
 */
package com.allabex.game.runetek5.config.hitsplat

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.TextUtils

import kotlin.jvm.JvmField

class HitSplatType {

    //Index to the font to use
    @JvmField
    var fontId = -1
    //The text color
    @JvmField
    var color = 16777215
    /**
     * Only opcode 2 sets this, so callers can tell a decoded color from the default one.
     */
    @JvmField
    var hasColor = false
    @JvmField
    var scrollOffsetX = 0
    @JvmField
    var cyclesVisible = 70
    @JvmField
    var scrollOffsetY = 0
    /**
     * Stays at -1 unless opcode 11 sets it to 0 or opcode 14 reads an unsigned short into it.
     */
    @JvmField
    var fadeStartCycle = -1
    @JvmField
    var displayType = -1
    @JvmField
    var textOffsetY = 0
    //The config type it belongs to
    @JvmField
    var typelist: HitSplatTypeList? = null
    @JvmField
    var spriteA = -1
    @JvmField
    var spriteB = -1
    @JvmField
    var spriteC = -1
    @JvmField
    var spriteD = -1
    @JvmField
    var placementExampleString = ""

    fun decode(stream: Packet, opcode: Int) {
        when (opcode) {
            1 -> fontId = stream.readBigSmart()
            2 -> {
                color = stream.readUMedium()
                hasColor = true
            }
            3 -> spriteA = stream.readBigSmart()
            4 -> spriteB = stream.readBigSmart()
            5 -> spriteC = stream.readBigSmart()
            6 -> spriteD = stream.readBigSmart()
            // A signed short widened to Int, so this offset (and the opcode 10 and 13 ones) can be
            // negative.
            7 -> scrollOffsetX = stream.readShort().toInt()
            8 -> placementExampleString = stream.readJagString()
            9 -> cyclesVisible = stream.readUShort()
            10 -> scrollOffsetY = stream.readShort().toInt()
            // Opcode 11 carries no payload; it only sets fadeStartCycle to 0.
            11 -> fadeStartCycle = 0
            12 -> displayType = stream.readUByte()
            13 -> textOffsetY = stream.readShort().toInt()
            14 -> fadeStartCycle = stream.readUShort()
        }
    }


    /**
     * Each nonzero opcode reads its own payload in decode(Packet, Int) before the next opcode byte
     * is read, so the payloads must match the opcodes in stream order.
     */
    fun decode(buffer: Packet) {
        var opcode: Int
        do {
            opcode = buffer.readUByte()
            if (opcode == 0) {
                break
            }
            this.decode(buffer, opcode)
        } while (opcode != 0)
    }

    /**
     * Handles ids in the order A, C, B, D. It skips negative ids, ids already in spriteCache, and
     * ids whose file is not yet cached in the sprite resource. Ids it skips stay absent, so a
     * later getter call tries again. Cache keys are sprite ids as Long, shared by every type from
     * the same list.
     */
    fun generateSprites(toolkit: AbstractToolkit) {
        val hitsplatSpriteResource: Js5ResourceProvider = typelist!!.spriteResource
        var spritetype: SpriteType? = null
        if (spriteA >= 0 && typelist!!.spriteCache.get(spriteA.toLong()) == null && hitsplatSpriteResource.isFileCached(spriteA)) {
            spritetype = SpriteType.listSingle(hitsplatSpriteResource, spriteA)!!
            typelist!!.spriteCache.put(toolkit.generateSprite(spritetype, true), spriteA.toLong())
        }

        if (spriteC >= 0 && typelist!!.spriteCache.get(spriteC.toLong()) == null && hitsplatSpriteResource.isFileCached(spriteC)) {
            spritetype = SpriteType.listSingle(hitsplatSpriteResource, spriteC)!!
            typelist!!.spriteCache.put(toolkit.generateSprite(spritetype, true), spriteC.toLong())
        }

        if (spriteB >= 0 && typelist!!.spriteCache.get(spriteB.toLong()) == null && hitsplatSpriteResource.isFileCached(spriteB)) {
            spritetype = SpriteType.listSingle(hitsplatSpriteResource, spriteB)!!
            typelist!!.spriteCache.put(toolkit.generateSprite(spritetype, true), spriteB.toLong())
        }

        if (spriteD >= 0 && typelist!!.spriteCache.get(spriteD.toLong()) == null && hitsplatSpriteResource.isFileCached(spriteD)) {
            spritetype = SpriteType.listSingle(hitsplatSpriteResource, spriteD)!!
            typelist!!.spriteCache.put(toolkit.generateSprite(spritetype, true), spriteD.toLong())
        }

    }

    /**
     * Each pass finds the first remaining "%1" and splices in the formatted hit, then searches
     * again. For example, "%1 hp" with hit 5 becomes the formatted 5 followed by " hp". Text
     * without "%1" comes back unchanged.
     */
    fun getCenteredText(hit: Int): String {
        var s = this.placementExampleString
        while (true) {
            val i = s.indexOf("%1")
            if (i < 0) {
                return s
            }
            s = s.substring(0, i) + TextUtils.createNumberCenteredWithinText(hit, false) + s.substring(i + 2)
        }
    }

    /**
     * A negative id returns null. A cache miss runs generateSprites for all four sprites before
     * the second lookup, and that lookup can still give null if the file was not cached.
     */
    fun getLeftCapSprite(toolkit: AbstractToolkit): NativeSprite? {
        if (spriteA < 0) {
            return null
        } else {
            var sprite: NativeSprite? = typelist!!.spriteCache[spriteA.toLong()] as NativeSprite?
            if (sprite == null) {
                generateSprites(toolkit)
                sprite = typelist!!.spriteCache[spriteA.toLong()] as NativeSprite?
            }
            return sprite
        }
    }

    /**
     * Same lookup, generate and lookup again steps as getLeftCapSprite, applied to spriteB.
     */
    fun getInnerLeftSprite(toolkit: AbstractToolkit): NativeSprite? {
        if (spriteB < 0) {
            return null
        } else {
            var sprite: NativeSprite? = typelist!!.spriteCache[spriteB.toLong()] as  NativeSprite?
            if (sprite == null) {
                generateSprites(toolkit)
                sprite = typelist!!.spriteCache[spriteB.toLong()] as  NativeSprite?
            }
            return sprite
        }
    }

    /**
     * Same steps for spriteC.
     */
    fun getMiddleFillSprite(toolkit: AbstractToolkit): NativeSprite? {
        if (spriteC < 0) {
            return null
        } else {
            var sprite: NativeSprite? = typelist!!.spriteCache[spriteC.toLong()] as  NativeSprite?
            if (sprite == null) {
                generateSprites(toolkit)
                sprite = typelist!!.spriteCache[spriteC.toLong()] as  NativeSprite?
            }
            return sprite
        }
    }

    /**
     * Same steps for spriteD.
     */
    fun getRightCapSprite(toolkit: AbstractToolkit): NativeSprite? {
        if (spriteD < 0) {
            return null
        } else {
            var sprite: NativeSprite? = typelist!!.spriteCache[spriteD.toLong()] as  NativeSprite?
            if (sprite == null) {
                generateSprites(toolkit)
                sprite = typelist!!.spriteCache[spriteD.toLong()] as  NativeSprite?
            }
            return sprite
        }
    }
}
