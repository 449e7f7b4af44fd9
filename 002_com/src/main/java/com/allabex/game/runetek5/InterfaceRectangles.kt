/*
 * Keeps per-slot screen rectangles for interface backgrounds, alongside flag arrays that record
 * which slots a screen region overlaps. inboundsComponentToTop and markRectanglesForFlip each test
 * the first Camera.componentBackgroundCount rectangles against a region and set
 * IS_COMPONENT_ON_TOP or RECTANGLE_NEEDS_FLIP for each overlap. Both then pass the region's edges
 * to OrthoMode.markOrthoTilesDirty. Nothing here clears a flag.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.input.camera.Camera

import java.awt.Rectangle

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Every array holds 107 slots (the count the client's refresh loops mark), indexed in step with INTERFACE_BG_COMPONENTS;
 * Camera.componentBackgroundCount must not exceed 107.
 */
@OriginalClass("client!qaa")
public object InterfaceRectangles {
    @JvmField
    @OriginalMember(owner = "client!qaa", name = "b", descriptor = "[Ljava/awt/Rectangle;")
    public val INTERFACE_BG_COMPONENTS: Array<Rectangle> = Array(107) { Rectangle() }

    @JvmField
    @OriginalMember(owner = "client!pq", name = "q", descriptor = "[Z")
    public val PREV_COMPONENT_ON_TOP: BooleanArray = BooleanArray(107)

    @JvmField
    @OriginalMember(owner = "client!cb", name = "j", descriptor = "[Z")
    public val RECTANGLE_NEEDS_FLIP: BooleanArray = BooleanArray(107)

    /**
     * All slots start null, unlike INTERFACE_BG_COMPONENTS, which is filled with empty Rectangle
     * objects.
     */
    @JvmField
    @OriginalMember(owner = "client!bp", name = "t", descriptor = "[Ljava/awt/Rectangle;")
    public val FLIP_RECTANGLES: Array<Rectangle?> = arrayOfNulls(107)

    @JvmField
    @OriginalMember(owner = "client!ol", name = "g", descriptor = "[Z")
    public val IS_COMPONENT_ON_TOP: BooleanArray = BooleanArray(107)

    @JvmStatic
    @OriginalMember(owner = "client!am", name = "a", descriptor = "(IIIII)V")
    public fun inboundsComponentToTop(
        @OriginalArg(0) x: Int,
        @OriginalArg(1) width: Int,
        @OriginalArg(2) y: Int,
        @OriginalArg(4) height: Int
    ) {
        for (i in 0 until Camera.componentBackgroundCount) {
            val rectangle = INTERFACE_BG_COMPONENTS[i]
            // The strict comparisons make this an open-interval overlap test: a rectangle at x 0
            // with width 10 does not touch a region starting at x 10, since 10 > 10 fails.
            if (rectangle.width + rectangle.x > x && rectangle.x < width + x && rectangle.y + rectangle.height > y && rectangle.y < y + height) {
                IS_COMPONENT_ON_TOP[i] = true
            }
        }
        // The edges are passed as left, right, top and bottom; for example, x 5 with width 20
        // gives 5 and 25.
        OrthoMode.markOrthoTilesDirty(x, x + width, y, height + y)
    }

    /**
     * The parameters come as width, y, x, height, unlike inboundsComponentToTop, so call sites
     * must match this order.
     */
    @JvmStatic
    @OriginalMember(owner = "client!dj", name = "a", descriptor = "(IIZII)V")
    public fun markRectanglesForFlip(
        @OriginalArg(0) width: Int,
        @OriginalArg(1) y: Int,
        @OriginalArg(3) x: Int,
        @OriginalArg(4) height: Int
    ) {
        for (i in 0 until Camera.componentBackgroundCount) {
            val rectangle = INTERFACE_BG_COMPONENTS[i]
            if (x < rectangle.width + rectangle.x && width + x > rectangle.x && y < rectangle.height + rectangle.y && height + y > rectangle.y) {
                RECTANGLE_NEEDS_FLIP[i] = true
            }
        }
        OrthoMode.markOrthoTilesDirty(x, x + width, y, y + height)
    }

    /**
     * Marks all 107 slots, not just the live count, so stale entries are covered too.
     */
    @JvmStatic
    @OriginalMember(owner = "client!eo", name = "a", descriptor = "(I)V")
    public fun invalidateAllRectangles() {
        // Only IS_COMPONENT_ON_TOP is set; RECTANGLE_NEEDS_FLIP is left as it was.
        for (i in 0 until 107) {
            IS_COMPONENT_ON_TOP[i] = true
        }
    }
}
