/*
 * Mutable record of a blended shaped tile as arrays of positions, draw heights, alpha, colours,
 * materials and texture scales. Vertex and face counts are held apart from the arrays, and every
 * array starts null.
 */
package com.allabex.game.runetek5.scene.tile

import kotlin.jvm.JvmField

class ShapedTileBlended {

    @JvmField
    public var materialIds: ShortArray? = null

    @JvmField
    public var functionMask: Int = 0

    @JvmField
    public var faceCount: Short = 0

    @JvmField
    public var positionX: ShortArray? = null

    @JvmField
    public var drawHeight: ShortArray? = null

    @JvmField
    public var positionY: ShortArray? = null

    @JvmField
    public var alpha: ShortArray? = null

    @JvmField
    public var colors: IntArray? = null

    @JvmField
    public var verticeCount: Short = 0

    @JvmField
    public var textureScale: ShortArray? = null

    @JvmField
    public var materialColors: IntArray? = null
}
