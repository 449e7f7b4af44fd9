/*
 * Mutable record of a shaped tile's geometry as parallel arrays: vertex offsets on three axes,
 * three triangle index arrays, primary and secondary colours and material ids, and light values.
 * The count and triangleCount fields are kept separately from the arrays. Every array starts null
 * and is left for other code to allocate.
 */
package com.allabex.game.runetek5.scene.tile

import kotlin.jvm.JvmField

class ShapedTile {

    @JvmField
    public var offsetY: ShortArray? = null

    @JvmField
    public var count: Short = 0

    @JvmField
    public var triangleB: ShortArray? = null

    @JvmField
    public var offsetX: ShortArray? = null

    @JvmField
    public var offsetZ: ShortArray? = null

    @JvmField
    public var triangleCount: Short = 0

    @JvmField
    public var primaryMaterialIds: ShortArray? = null

    @JvmField
    public var triangleA: ShortArray? = null

    @JvmField
    public var primaryColors: IntArray? = null

    @JvmField
    public var triangleC: ShortArray? = null

    @JvmField
    public var light: ShortArray? = null

    @JvmField
    public var secondaryMaterialIds: ShortArray? = null

    @JvmField
    public var functionMask: Int = 0

    @JvmField
    public var secondaryColors: IntArray? = null
}
