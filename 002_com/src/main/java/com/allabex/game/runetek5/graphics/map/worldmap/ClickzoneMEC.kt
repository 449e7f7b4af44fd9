package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.Node
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * class ClickzoneMEC is a clickable zone on the worldmap for a WorldMapCategory, made of a sprite area and a text area.
 */
@OriginalClass("client!ar")
public class ClickzoneMEC @OriginalMember(owner = "client!ar", name = "<init>", descriptor = "(Lclient!lga;)V") constructor(mapElementListEntry: WorldMapCategory?) : Node() {
    /**
     * The bounds start inverted (MIN_VALUE for maxima, MAX_VALUE for minima), so contains is false
     * until they are set.
     */
    @JvmField
    @OriginalMember(owner = "client!ar", name = "s", descriptor = "I")
    public var rectY2: Int = Int.MIN_VALUE

    @JvmField
    @OriginalMember(owner = "client!ar", name = "p", descriptor = "I")
    public var spriteTop: Int = Int.MIN_VALUE

    @JvmField
    @OriginalMember(owner = "client!ar", name = "E", descriptor = "I")
    public var spriteRight: Int = Int.MIN_VALUE

    @JvmField
    @OriginalMember(owner = "client!ar", name = "z", descriptor = "I")
    public var textLeft: Int = Int.MAX_VALUE

    @JvmField
    @OriginalMember(owner = "client!ar", name = "A", descriptor = "I")
    public var spriteBottom: Int = Int.MAX_VALUE

    @JvmField
    @OriginalMember(owner = "client!ar", name = "r", descriptor = "I")
    public var textRight: Int = Int.MIN_VALUE

    @JvmField
    @OriginalMember(owner = "client!ar", name = "B", descriptor = "I")
    public var spriteLeft: Int = Int.MAX_VALUE

    @JvmField
    @OriginalMember(owner = "client!ar", name = "H", descriptor = "I")
    public var textBottom: Int = Int.MAX_VALUE

    @JvmField
    @OriginalMember(owner = "client!ar", name = "F", descriptor = "Lclient!lga;")
    public val category: WorldMapCategory? = mapElementListEntry

    /**
     * Checks whether a point lies within the sprite area or the text area.
     *
     * @param x The y-position to check for.
     * @param mouseX The x-position to check for.
     * @return True if the point is inside either area, else false.
     */
    @OriginalMember(owner = "client!ar", name = "b", descriptor = "(III)Z")
    public fun contains(x: Int, mouseX: Int): Boolean {
        // The sprite area is tested with spriteBottom as the lower y bound and spriteTop as the
        // upper one.
        if (spriteLeft <= mouseX && spriteRight >= mouseX && x >= spriteBottom && spriteTop >= x) {
            return true
        }

        // The text area is checked only when the point misses the sprite area, using textBottom
        // and rectY2 as its y bounds.
        return textLeft <= mouseX && textRight >= mouseX && textBottom <= x && rectY2 >= x
    }
}
