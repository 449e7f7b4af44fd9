package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.graphics.ifcomponent.Item
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.Utils

/**
 * Inline sprite/obj tags in text: `<sprite=ID,FRAME>` and `<obj=ID,COUNT>`.
 */
object InlineSprites {
    /**
     * Tag bodies arrive without the angle brackets, so these prefixes are matched against the
     * start of the body text.
     */
    private const val GRAPHIC_TAG = "sprite="
    private const val OBJ_TAG = "obj="

    /** Fixed inline object size. */
    private const val OBJ_WIDTH = 36
    private const val OBJ_HEIGHT = 32
    private const val OBJ_OUTLINE = 1
    private const val OBJ_SHADOW = 0xff333333.toInt()

    /** True when the tag body starts with `sprite=` or `obj=`. */
    @JvmStatic
    fun isTag(tag: String): Boolean = tag.startsWith(GRAPHIC_TAG) || tag.startsWith(OBJ_TAG)

    /** Parsed tag; for sprites [arg] is the frame index. */
    private class Tag(val obj: Boolean, val id: Int, val arg: Int)

    /**
     * Malformed tags are cached as null too, so a bad tag is parsed once rather than on every
     * width or draw call.
     */
    private val tags = HashMap<String, Tag?>() // raw tag -> parsed, null when malformed
    private val graphicTypes = HashMap<Long, SpriteType>()
    private val graphicSprites = HashMap<Long, NativeSprite>()
    private var spriteToolkit: AbstractToolkit? = null

    private fun parse(tag: String): Tag? = tags.getOrPut(tag) {
        val obj = tag.startsWith(OBJ_TAG)
        val args = tag.substring(if (obj) OBJ_TAG.length else GRAPHIC_TAG.length).split(',')
        try {
            // A missing second argument defaults to a count of 1 for objs and frame 0 for sprites;
            // a non-numeric part throws and the tag caches as null.
            Tag(obj, Utils.parseInt(args[0]), if (args.size > 1) Utils.parseInt(args[1]) else if (obj) 1 else 0)
        } catch (_: Exception) {
            null
        }
    }

    /** Null when the tag's graphic does not decode. */
    private fun size(tag: Tag): Pair<Int, Int>? = if (tag.obj) OBJ_WIDTH to OBJ_HEIGHT else graphicType(tag)?.let { type -> type.widthSum() to type.heightSum() }

    /**
     * Id fills the high 32 bits and frame the low 32, e.g. id 5 frame 2 gives 0x0000000500000002.
     * A negative frame would sign-extend over the id bits.
     */
    private fun graphicKey(tag: Tag): Long = (tag.id.toLong() shl 32) or tag.arg.toLong()

    private fun graphicType(tag: Tag): SpriteType? = graphicTypes.getOrPut(graphicKey(tag)) {
        // Returning from inside getOrPut skips the insert, so a failed decode is retried on the
        // next call instead of being cached.
        SpriteType.decodeGroup(StaticMethods.SPRITES_INDEX, tag.id)?.getOrNull(tag.arg) ?: return null
    }

    /** Graphic sprites are cached per toolkit; a missing obj sprite is queued in Component.ITEMS. */
    private fun sprite(toolkit: AbstractToolkit, tag: Tag): NativeSprite? {
        if (tag.obj) {
            val type = TypeLists.OBJ!!
            val sprite = type.createNativeSprite(toolkit, tag.id, tag.arg, 1, OBJ_SHADOW, Component.StackMode.WHEN_MULTIPLE, null)
            // Queued at the front so the missing obj sprite is handled before older entries; until
            // then the caller draws nothing but still advances.
            if (sprite == null) Component.ITEMS.addFirst(Item(tag.id, tag.arg, 1, OBJ_SHADOW, Component.StackMode.WHEN_MULTIPLE, false))
            return sprite
        }
        // Generated sprites belong to the toolkit that made them, so switching toolkit drops the
        // whole cache.
        if (spriteToolkit !== toolkit) {
            graphicSprites.clear()
            spriteToolkit = toolkit
        }
        return graphicSprites.getOrPut(graphicKey(tag)) {
            toolkit.generateSprite(graphicType(tag) ?: return null, true)
        }
    }

    /** Pixel width of an inline tag, or 0 if it cannot be parsed or sized. */
    @JvmStatic
    fun width(tag: String): Int = parse(tag)?.let { size(it)?.first } ?: 0

    /** Draws the icon at (x, baselineY-ascent) centred in the line; returns its advance width. */
    @JvmStatic
    fun draw(toolkit: AbstractToolkit, tag: String, x: Int, baselineY: Int, ascent: Int, lineHeight: Int): Int {
        val parsed = parse(tag) ?: return 0
        val dimensions = size(parsed) ?: return 0
        val (width, height) = dimensions
        // Centres the icon on the line: a 32-pixel icon on a 12-pixel line starts 10 pixels above
        // the line top.
        sprite(toolkit, parsed)?.draw(x, baselineY - ascent - (height - lineHeight) / 2, 1, 0, 1)
        return width
    }

    /**
     * How many pixels the tallest icon in the line overflows the line height,
     * split into the part above (`out[0]`) and below (`out[1]`).
     */
    @JvmStatic
    fun extents(line: String, lineHeight: Int, out: IntArray) {
        var tallest = 0
        var i = line.indexOf('<')
        while (i != -1) {
            val end = line.indexOf('>', i)
            // An unclosed '<' ends the scan; text after it is not examined.
            if (end == -1) break
            val tag = line.substring(i + 1, end)
            if (isTag(tag)) parse(tag)?.let { size(it) }?.let { tallest = maxOf(tallest, it.second) }
            i = line.indexOf('<', end)
        }
        // Icons no taller than the line add nothing; the overflow is split with any odd pixel
        // going below, e.g. 21 gives 10 above and 11 below.
        val over = maxOf(0, tallest - lineHeight)
        out[0] = over / 2
        out[1] = over - over / 2
    }
}
